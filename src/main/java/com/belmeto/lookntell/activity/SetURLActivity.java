/*
 * Asks for a server address and a stream name, joins them into url and starts a live session for
 * the camera and channel passed in by the menu. For "Camera" or "USB Camera" it opens the recorder
 * activity with "menu_key_live" set to true. For "Screen" it first goes through the overlay
 * permission (request 1222) and the screen-capture prompt (request 1), then starts
 * FloatingService. The fields are pre-filled from preference keys chosen by the channel (rtsp_,
 * afreeca_ or rtmp_). onDestroy writes the fields back under the same keys, so the next visit
 * shows the last values.
 */
package com.belmeto.lookntell.activity;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belmeto.base.activity.BaseActivity;
import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;
import com.serenegiant.activity.ActivityRecord;
import com.serenegiant.activity.ActivityUSB;
import com.serenegiant.service.FloatingService;

/**
 * Asks for the stream URL and starts the live stream for the chosen channel and camera.
 */

public class SetURLActivity extends BaseActivity implements View.OnClickListener {

    EditText urlInput;
    EditText streamInput;
    TextView urlLabel;
    /**
     * Camera name from the "menu_key_camera" extra; onClick compares it with "Screen", "Camera"
     * and "USB Camera".
     */
    String camera;
    /**
     * Built in onClick and read later in startFloatingService, after the permission round trips
     * for Screen. It is kept in the saved state, so a recreation during them keeps it.
     */
    String url;
    /**
     * Channel name from the "menu_key_channel" extra. It picks the label, the prefill keys and the
     * save keys, and it is passed on to the launched screen.
     */
    String channel;

    /**
     * Kept apart from the overlay request code 1222 so onActivityResult can tell the two round
     * trips apart.
     */
    private static final int SCREEN_CAPTURE_CODE = 1;

    private void startScreenCapture() {

        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_CODE);
    }


    // Asks for the overlay permission if needed, then for screen capture
    public void checkOverlayPermission() {

        // Below API 23 overlays need no runtime grant, so capture is requested at once.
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
        // For 1222 the resultCode is ignored, and canDrawOverlays is checked again instead. A
        // declined overlay grant shows the permission-denied toast and keeps the screen open.
        if (requestCode == 1222) {
            //Check if the overlay permission is granted or not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                //If permission is granted ask for screen capture
                startScreenCapture();
            } else {
                Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == SCREEN_CAPTURE_CODE) {
            // A declined capture prompt leaves this screen open with the
            // entered values.
            if (resultCode != RESULT_OK) {
            } else {
                startFloatingService(resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uses the url built in onClick, which may have been restored from the saved state. All
     * capture extras are copied into the service intent. finish then leads to onDestroy, which
     * saves the current fields.
     */
    private void startFloatingService(int resultCode, Intent data) {
        Intent i = new Intent(this, FloatingService.class);
        i.putExtra("EXTRA_RESULT_CODE", resultCode);
        i.putExtra("menu_key_url", url);
        i.putExtra("menu_key_live", true);

        i.putExtra("menu_key_channel", channel);

        i.putExtras(data);
        startService(i);
        moveTaskToBack(true);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start: {
                // Both fields must be non-empty; if either is empty, the tap does nothing.
                if (urlInput.getText().toString().equals("") || streamInput.getText().toString().equals("")) {
                    return;
                }

                String urlBase = urlInput.getText().toString();
                if(urlBase.charAt(urlBase.length()-1) != '/'){
                    url = urlBase + "/" +  streamInput.getText().toString();
                } else {
                    url = urlBase +  streamInput.getText().toString();
                }

                // Screen streaming needs the permission round trips and continues in
                // onActivityResult. The other cameras start their activity here.
                if (camera.equals("Screen")) {
                    checkOverlayPermission();
                } else {
                    Intent intent;
                    if (camera.equals("Camera")) {
                        intent = new Intent(this, ActivityRecord.class);
                    } else if (camera.equals("USB Camera")) {
                        intent = new Intent(this, ActivityUSB.class);
                    } else {
                        intent = new Intent(this, ActivityUSB.class);
                    }
                    intent.putExtra("menu_key_url", url);
                    intent.putExtra("menu_key_live", true);

                    intent.putExtra("menu_key_channel", channel);

                    startActivity(intent);
                    // Finishing triggers onDestroy, which saves what was typed for this channel.
                    finish();
                }

            }
            break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seturl);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_url_address);

        channel = getIntent().getStringExtra("menu_key_channel");
        camera = getIntent().getStringExtra("menu_key_camera");
        // url is set only in onClick, so it is restored here for a Screen session whose permission
        // results arrive after recreation.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("menu_key_url");
        }

        urlLabel = findViewById(R.id.tv_url);
        urlInput = findViewById(R.id.et_url);
        streamInput = findViewById(R.id.et_stream);

        if (channel.equals("RTSP")) {
            urlLabel.setText(R.string.menu_url_rtsp_text);

            String rtsp = LooknTellApp.getPrefStore().getString("rtsp_url");
            String stream = LooknTellApp.getPrefStore().getString("rtsp_stream");

            if (rtsp.equals("")) {
                urlInput.setText("rtsp://");
            } else {
                urlInput.setText(rtsp);
            }

            if (stream.equals("")) {
                streamInput.setText(R.string.menu_stream);
            } else {
                streamInput.setText(stream);
            }

        } else if (channel.equals("Afreeca TV")) {
            urlLabel.setText(R.string.menu_url_africa_text);

            String afreeca = LooknTellApp.getPrefStore().getString("afreeca_url");
            String stream = LooknTellApp.getPrefStore().getString("afreeca_stream");

            if (afreeca.equals("")) {
                urlInput.setText("rtmp://");
            } else {
                urlInput.setText(afreeca);
            }

            if (stream.equals("")) {
                streamInput.setText(R.string.menu_stream);
            } else {
                streamInput.setText(stream);
            }

        } else {
            String rtmp = LooknTellApp.getPrefStore().getString("rtmp_url");
            String stream = LooknTellApp.getPrefStore().getString("rtmp_stream");

            if (rtmp.equals("")) {
                urlInput.setText("rtmp://");
            } else {
                urlInput.setText(rtmp);
            }

            if (stream.equals("")) {
                streamInput.setText(R.string.menu_stream);
            } else {
                streamInput.setText(stream);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("menu_key_url", url);
    }

    @Override
    protected void onDestroy() {
        // Uses the same channel branches as onCreate, so values typed for one protocol do not
        // overwrite another's. The fields are saved even if no stream was started.
        if (channel.equals("RTSP")) {
            LooknTellApp.getPrefStore().putString("rtsp_url", urlInput.getText().toString());
            LooknTellApp.getPrefStore().putString("rtsp_stream", streamInput.getText().toString());

        } else if (channel.equals("Afreeca TV")) {
            LooknTellApp.getPrefStore().putString("afreeca_url", urlInput.getText().toString());
            LooknTellApp.getPrefStore().putString("afreeca_stream", streamInput.getText().toString());

        } else {
            LooknTellApp.getPrefStore().putString("rtmp_url", urlInput.getText().toString());
            LooknTellApp.getPrefStore().putString("rtmp_stream", streamInput.getText().toString());
        }

        super.onDestroy();
    }
}
