// Stand-in for the Android TV remote library's DeviceInfo: a TV's name and its tcp://host:port uri.
package com.google.android.tv.support.remote.discovery;

import android.net.Uri;

public class DeviceInfo {

    private Uri uri;
    private CharSequence name;

    protected DeviceInfo() {
    }

    DeviceInfo(Uri uri, CharSequence name) {
        this.uri = uri;
        this.name = name;
    }

    public CharSequence getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
