/*
 * onCreate makes the window full screen and keeps the screen on, then inflates the frame. On first
 * creation it adds one camera fragment to the container and copies the intent's channel and URL
 * extras into its arguments.
 */
package com.serenegiant.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.belmeto.lookntell.R;

/**
 * Phone camera activity: records with CameraFragment, or streams with LiveCameraFragment when
 * menu_key_live is set.
 */
public class ActivityRecord extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        setContentView(R.layout.activity_frame);

        // Only on first creation; after recreation the fragment manager restores the fragment.
        if (null == savedInstanceState) {
            // If the intent has no menu_key_live extra, the value is false and the screen records.
            Fragment mainFragment = getIntent().getBooleanExtra("menu_key_live", false)
                    ? new LiveCameraFragment() : new CameraFragment();
            Bundle b = new Bundle();
            // A missing extra is stored as null in the arguments.
            b.putString("menu_key_channel", getIntent().getStringExtra("menu_key_channel"));
            b.putString("menu_key_url", getIntent().getStringExtra("menu_key_url"));
            mainFragment.setArguments(b);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, mainFragment);
            ft.commit();
        }
    }
}
