package com.belmeto.lookntell.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/** Keeps MainActivity's battery level, in percent, from the battery broadcast. */
class BatteryChangedReceiver extends BroadcastReceiver {
    final MainActivity activity;

    BatteryChangedReceiver(final MainActivity mainActivity) {
        activity = mainActivity;
    }

    /**
     * Level 45 of scale 50 gives 90, as the USB camera screen computes it; missing extras count
     * as 100.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        MainActivity.batteryLevel = (level != -1 && scale != -1) ? (int) (((float) level / scale) * 100.0f) : 100;
    }
}
