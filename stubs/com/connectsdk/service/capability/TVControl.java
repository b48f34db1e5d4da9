// Stand-in for the Connect SDK: a TV capability; each command goes to the TV as one line "TVControl.<command>".
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface TVControl {

    TVControl getTVControl();

    void channelUp(ResponseListener<Object> listener);

    void channelDown(ResponseListener<Object> listener);

    void set3DEnabled(boolean enabled, ResponseListener<Object> listener);
}
