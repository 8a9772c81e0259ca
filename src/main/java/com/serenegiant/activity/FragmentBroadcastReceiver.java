/*
 * Receives broadcasts for a CameraFragment, but onReceive is empty, so any intent it gets is
 * ignored and nothing changes.
 */
package com.serenegiant.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FragmentBroadcastReceiver extends BroadcastReceiver {
    final CameraFragment fragment;
    FragmentBroadcastReceiver(CameraFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
