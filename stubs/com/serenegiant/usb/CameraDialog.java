// Stand-in for the UVC camera library's device chooser dialog (no registry serves it). The app
// never shows it; the screens only refresh it when one is showing.
package com.serenegiant.usb;

import android.support.v4.app.DialogFragment;

public class CameraDialog extends DialogFragment {

    // The stand-in lists no devices, so there is nothing to refresh.
    public void updateDevices() {
    }
}
