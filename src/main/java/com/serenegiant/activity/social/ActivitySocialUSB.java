/*
 * Hosts the USB-camera live screen. The window turns the screen on, keeps it on, shows over the
 * lock screen and dismisses the keyguard, and runs full screen without a title. On first creation
 * it picks FacebookLiveFragment or YoutubeUsbLiveFragment from the intent's "menu_key_channel"
 * extra and passes that channel on as the fragment's argument.
 */
package com.serenegiant.activity.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import com.belmeto.lookntell.R;

/**
 * Social networking service activity for usb camera.
 */

public class ActivitySocialUSB extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_frame);

        String channelKey = getIntent().getStringExtra("menu_key_channel");

        // The fragment is added only when there is no saved state, so a recreated activity keeps
        // the fragment the manager restored rather than stacking a new one.
        if (null == savedInstanceState) {
            Fragment mainFragment;
            // The match is exact and case-sensitive: only "Facebook" selects the Facebook
            // fragment, and any other value, such as "facebook" or "Youtube", gets the YouTube USB
            // fragment.
            if (channelKey.equals("Facebook")) {
                mainFragment = new FacebookLiveFragment();
            } else {
                mainFragment = new YoutubeUsbLiveFragment();
            }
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
