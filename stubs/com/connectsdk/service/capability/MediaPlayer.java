// Stand-in for the Connect SDK: a TV capability the app looks up but sends no command of.
package com.connectsdk.service.capability;

public interface MediaPlayer {
}
