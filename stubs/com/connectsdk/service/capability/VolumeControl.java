// Stand-in for the Connect SDK: a TV capability; each command goes to the TV as one line "VolumeControl.<command>".
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface VolumeControl {

    VolumeControl getVolumeControl();

    void volumeUp(ResponseListener<Object> listener);

    void volumeDown(ResponseListener<Object> listener);

    void setMute(boolean isMute, ResponseListener<Object> listener);
}
