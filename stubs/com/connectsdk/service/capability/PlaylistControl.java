// Stand-in for the Connect SDK: a TV capability; each command goes to the TV as one line "PlaylistControl.<command>".
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface PlaylistControl {

    PlaylistControl getPlaylistControl();

    void previous(ResponseListener<Object> listener);

    void next(ResponseListener<Object> listener);
}
