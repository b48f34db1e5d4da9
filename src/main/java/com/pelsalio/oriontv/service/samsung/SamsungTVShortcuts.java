/*
 * Maps named remote buttons onto key-code strings and forwards each one to the service's sendKey.
 * Every call is therefore dropped in the same way when the websocket adapter is not connected. The
 * class holds only the service reference given by that service's constructor and adds no state or
 * checks of its own.
 */
package com.pelsalio.oriontv.service.samsung;

public class SamsungTVShortcuts {

    private SamsungSmartTVService remote;

    /**
     * The service constructor passes itself in before its other fields are set; these methods use
     * it only in later calls.
     */
    public SamsungTVShortcuts(SamsungSmartTVService remote) {
        this.remote = remote;
    }

    public void home() {
        remote.sendKey("KEY_HOME");
    }

    public void power() {
        remote.sendKey("KEY_POWER");
    }

    public void menu() {
        remote.sendKey("KEY_MENU");
    }

    public void source() {
        remote.sendKey("KEY_SOURCE");
    }

    public void guide() {
        remote.sendKey("KEY_GUIDE");
    }

    public void tools() {
        remote.sendKey("KEY_TOOLS");
    }

    public void info() {
        remote.sendKey("KEY_INFO");
    }

    public void up() {
        remote.sendKey("KEY_UP");
    }

    public void down() {
        remote.sendKey("KEY_DOWN");
    }

    public void left() {
        remote.sendKey("KEY_LEFT");
    }

    public void right() {
        remote.sendKey("KEY_RIGHT");
    }

    public void enter() {
        remote.sendKey("KEY_ENTER");
    }

    /**
     * The back button sends KEY_RETURN, the TV's return key.
     */
    public void back() {
        remote.sendKey("KEY_RETURN");
    }

    public void channel_list() {
        remote.sendKey("KEY_CH_LIST");
    }

    public void channel_up() {
        remote.sendKey("KEY_CHUP");
    }

    public void channel_down() {
        remote.sendKey("KEY_CHDOWN");
    }

    public void volume_up() {
        remote.sendKey("KEY_VOLUP");
    }

    public void volume_down() {
        remote.sendKey("KEY_VOLDOWN");
    }

    public void mute() {
        remote.sendKey("KEY_MUTE");
    }

    public void red() {
        remote.sendKey("KEY_RED");
    }

    public void green() {
        remote.sendKey("KEY_GREEN");
    }

    public void yellow() {
        remote.sendKey("KEY_YELLOW");
    }

}
