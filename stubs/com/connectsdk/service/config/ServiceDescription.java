// Stand-in for the Connect SDK: a TV service's description XML (as its location serves it) and port.
package com.connectsdk.service.config;

public class ServiceDescription {

    private String locationXML = "";
    private int port;

    public String getLocationXML() {
        return locationXML;
    }

    public void setLocationXML(String locationXML) {
        this.locationXML = locationXML;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
