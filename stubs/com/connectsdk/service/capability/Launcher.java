// Stand-in for the Connect SDK: a TV capability; each command goes to the TV as one line "Launcher.<command>".
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface Launcher {

    Launcher getLauncher();

    void launchYouTube(String contentId, ResponseListener<Object> listener);

    void launchNetflix(String contentId, ResponseListener<Object> listener);
}
