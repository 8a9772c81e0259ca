package com.serenegiant.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.belmeto.lookntell.R;

/**
 * The USB camera screen: records with CameraUsbFragment, or streams with UsbLiveFragment when the
 * intent says menu_key_live. Every extra (menu_key_channel, menu_key_url, BlackBox) is handed on
 * as the fragment's arguments.
 */
public class ActivityUSB extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_frame);

        // Only on first creation, so a restored fragment is not added twice.
        if (savedInstanceState == null) {
            Fragment fragment = getIntent().getBooleanExtra("menu_key_live", false)
                    ? new UsbLiveFragment() : new CameraUsbFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
