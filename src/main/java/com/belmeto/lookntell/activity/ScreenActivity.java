/*
 * Starts screen capture after the user picks one of two mutually exclusive options, record or
 * Facebook, with record chosen at first. createFloatingWidget asks for the overlay permission on
 * API 23 and later if it is missing (request 1222). It then asks for screen capture through
 * MediaProjectionManager (request 1). When the capture prompt returns RESULT_OK and record is
 * selected, FloatingService is started with the capture result, and this screen goes to the back
 * and closes.
 */
package com.belmeto.lookntell.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.belmeto.lookntell.R;
import com.serenegiant.service.FloatingService;

public final class ScreenActivity extends Activity implements View.OnClickListener{
    private static final int SCREEN_CAPTURE_CODE = 1;
    private ImageView recordSelector;
    private ImageView facebookSelector;

    private int counter = 0;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new ScreenActivityHandler(this);

    private void startScreenCapture() {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(
                    mediaProjectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_CODE);
    }

    /**
     * Below API 23 the overlay permission needs no runtime grant, so capture is requested at once.
     */
    public void createFloatingWidget(View view) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1222);
            } else {
                startScreenCapture();
            }
        } else {
            startScreenCapture();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen does not report the grant through resultCode, so canDrawOverlays is
        // checked again here.
        if (requestCode == 1222) {
            //Check if the overlay permission is granted or not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                //If permission is granted ask for screen capture
                startScreenCapture();
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == SCREEN_CAPTURE_CODE) {
            // Any other result than RESULT_OK, such as a cancelled capture prompt, does
            // nothing.
            if (resultCode != RESULT_OK) {
            } else {
                startFloatingService(resultCode, data);
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Selecting one option clears the other. Tapping the selected option again clears it too,
        // so both can end up cleared; startFloatingService then starts nothing.
        switch (v.getId()) {
            case R.id.iv_select_facebook: {
                boolean selected = facebookSelector.isSelected();
                facebookSelector.setSelected(!selected);
                recordSelector.setSelected(false);
            }
            break;
            case R.id.iv_select_record: {
                boolean selected = recordSelector.isSelected();
                recordSelector.setSelected(!selected);
                facebookSelector.setSelected(false);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);

        recordSelector = findViewById(R.id.iv_select_record);
        facebookSelector = findViewById(R.id.iv_select_facebook);

        // Record starts selected, so an accepted capture prompt starts the service unless the user
        // changes the choice.
        recordSelector.setSelected(true);

        findViewById(R.id.iv_select_record).setOnClickListener(this);
        findViewById(R.id.iv_select_facebook).setOnClickListener(this);
    }

    /**
     * The capture result code is sent as "EXTRA_RESULT_CODE", and every extra of the capture
     * result is copied into the service intent. moveTaskToBack and finish then move this screen
     * out of the way of the screen being captured.
     */
    private void startFloatingService(int resultCode, Intent data) {
        if (recordSelector.isSelected()) {
            Intent i = new Intent(this, FloatingService.class);
            i.putExtra("EXTRA_RESULT_CODE", resultCode);
            i.putExtra("menu_key_channel", "Record");
            i.putExtras(data);
            startService(i);
            moveTaskToBack(true);
            finish();

        } else if(facebookSelector.isSelected()){
            // no action for the Facebook selection
        }
    }
}
