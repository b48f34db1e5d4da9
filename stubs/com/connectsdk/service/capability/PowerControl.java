// Stand-in for the Connect SDK: a TV capability; each command goes to the TV as one line "PowerControl.<command>".
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface PowerControl {

    PowerControl getPowerControl();

    void powerOff(ResponseListener<Object> listener);
}
