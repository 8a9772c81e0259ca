/*
 * Implements "press back twice to exit". A first press, or one more than 2 seconds after the last,
 * shows a toast and records the time. A second press within 2 seconds asks the host fragment to
 * stop recording and then finishes the activity. The host is matched against the four camera
 * fragment types.
 */
package com.serenegiant.activity.common;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.belmeto.lookntell.R;
import com.serenegiant.activity.CameraFragment;
import com.serenegiant.activity.CameraUsbFragment;
import com.serenegiant.activity.social.CameraLiveFragment;
import com.serenegiant.activity.social.UsbLiveFragment;

public class ExitController {
    private long lastBackPressTime = 0;
    private Activity activity;
    private Fragment host;
    private Toast toast;

    public ExitController(Activity activity, Fragment host) {
        this.activity = activity;
        this.host = host;
    }

    public void onBackPressed() {

        // lastBackPressTime starts at 0, so the very first press always lands here, and the toast
        // exists by the time the exit branch runs.
        if (System.currentTimeMillis() > lastBackPressTime + 2000) {
            lastBackPressTime = System.currentTimeMillis();

            showCloseToast();
            return;
        }

        if (System.currentTimeMillis() <= lastBackPressTime + 2000) {
            // 이 부분에서 finsh 될때 녹화를 종료해야 합니다.
            if (host instanceof CameraUsbFragment) {
                ((CameraUsbFragment) host).stopIfRecording();
            } else if (host instanceof CameraFragment) {
                ((CameraFragment) host).stopIfRecording();
            } else if(host instanceof CameraLiveFragment){
                ((CameraLiveFragment) host).stopIfRecording();
            } else if(host instanceof UsbLiveFragment){
                ((UsbLiveFragment) host).stopIfRecording();
            } else{
                ((CameraFragment) host).stopIfRecording();
            }

            // The hint toast is cancelled along with finishing the activity.
            activity.finish();
            toast.cancel();
        }
    }

    /**
     * 카메라 액티비티를 종료할때 보여지는 토스트
     */
    public void showCloseToast() {
        toast = Toast.makeText(activity, activity.getString(R.string.preview_close_msg), Toast.LENGTH_SHORT);
        toast.show();
    }

}
