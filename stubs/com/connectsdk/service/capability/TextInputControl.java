// Stand-in for the Connect SDK: a TV capability; each command goes to the TV as one line "TextInputControl.<command>".
package com.connectsdk.service.capability;

public interface TextInputControl {

    TextInputControl getTextInputControl();

    void sendText(String input);
}
