// Stand-in for the Adjust SDK: the listener that gets the SDK's version.
package com.adjust.sdk;

public interface OnSdkVersionReadListener {
    void onSdkVersionRead(String sdkVersion);
}
