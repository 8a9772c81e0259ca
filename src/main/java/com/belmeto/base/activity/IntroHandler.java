package com.belmeto.base.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.belmeto.lookntell.activity.MainActivity;

/**
 * Any message opens MainActivity, unless Back has closed the splash, then finishes the splash so
 * Back cannot return to it.
 */
class IntroHandler extends Handler {
    final IntroActivity activity;

    IntroHandler(IntroActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (activity.isFinishing())
            return;
        Intent mainIntent = new Intent(activity, MainActivity.class);
        activity.startActivity(mainIntent);
        activity.finish();
    }
}
