/*
 * Holds catalog data for one remote model: its name, image and raw file names, display flags,
 * smart device type, and optional instruction title and text. Every field has a getter and a
 * setter except hasImage, which is set only through the constructor.
 */
package com.pelsalio.oriontv.model;

public class RemoteMetadata {

    private String model;
    private String imageName;
    private String rawFileName;
    private boolean showModel; //user selected to show this remote icon in main screen
    private boolean hasImage; //remote icon has specific image
    private boolean isSmartRemote; //remote is Android based remote
    private String smartDeviceType;
    private String instructionsTitle;
    private String instructionsInfo;

    /**
     * The instruction fields stay null until their setters run.
     */
    public RemoteMetadata(String model, String imageName, String rawFileName, boolean hasImage, boolean showModel, boolean isSmartRemote, String smartDeviceType) {
        // The parameter list puts hasImage before showModel, the reverse of the field order, so
        // callers must pass the two booleans in that sequence.
        this.model = model;
        this.imageName = imageName;
        this.rawFileName = rawFileName;
        this.hasImage = hasImage;
        this.showModel = showModel;
        this.isSmartRemote = isSmartRemote;
        // smartDeviceType is stored as given; nothing here checks it against isSmartRemote, so a
        // remote that isn't smart can still carry a type.
        this.smartDeviceType = smartDeviceType;
    }

    public String getInstructionsInfo() {
        return instructionsInfo;
    }

    public void setInstructionsInfo(String instructionsInfo) {
        this.instructionsInfo = instructionsInfo;
    }

    public String getInstructionsTitle() {
        return instructionsTitle;
    }

    public void setInstructionsTitle(String instructionsTitle) {
        this.instructionsTitle = instructionsTitle;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getRawFileName() {
        return rawFileName;
    }

    public void setRawFileName(String rawFileName) {
        this.rawFileName = rawFileName;
    }

    public boolean isShowModel() {
        return showModel;
    }

    public void setShowModel(boolean showModel) {
        this.showModel = showModel;
    }

    public boolean isSmartRemote() {
        return isSmartRemote;
    }

    public void setSmartRemote(boolean smartRemote) {
        isSmartRemote = smartRemote;
    }

    public String getSmartDeviceType() {
        return smartDeviceType;
    }

    public void setSmartDeviceType(String smartDeviceType) {
        this.smartDeviceType = smartDeviceType;
    }
}
