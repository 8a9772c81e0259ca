/*
 * Broadcast receiver tied to a camera live fragment; its onReceive is empty, so every broadcast it
 * gets is ignored.
 */
package com.serenegiant.activity.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StatusReceiver extends BroadcastReceiver {
    final CameraLiveFragment owner;

    StatusReceiver(CameraLiveFragment parent) {
        owner = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
