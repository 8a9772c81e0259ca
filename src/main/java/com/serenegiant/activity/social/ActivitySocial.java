/*
 * Hosts a LiveFragment in a full-screen window that keeps the screen on. The launching intent's
 * "menu_key_channel" string is passed to that fragment unchanged, as a fragment argument under the
 * same key.
 */
package com.serenegiant.activity.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.belmeto.lookntell.R;

/**
 * Social networking service live activity.
 */

public class ActivitySocial extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_frame);

        // getStringExtra returns null when the extra is absent, and that null is forwarded as is.
        String channelKey = getIntent().getStringExtra("menu_key_channel");

        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing one, and adding again would put a second copy in R.id.container.
        if (null == savedInstanceState) {
            Fragment mainFragment = new LiveFragment();
            Bundle b = new Bundle();
            b.putString("menu_key_channel", channelKey);
            mainFragment.setArguments(b);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, mainFragment);
            ft.commit();
        }
    }

    /**
     * These lifecycle overrides only call through to super.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
