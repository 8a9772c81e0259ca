/*
 * Shows seven tappable rows for the USB camera source and saves the chosen row's label in the
 * app-wide preference store. onCreateView writes "USB Camera" under "menu_camera", resets
 * "menu_channel" to "none" and hooks each row to onClick. A tap clears all rows through
 * clearSelection, then marks the tapped row and stores its label. setUserVisibleHint rebuilds the
 * view whenever the page comes into view, so the channel and the highlight start fresh on each
 * visit.
 */
package com.belmeto.lookntell.mainmenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;

public class UsbCameraFragment extends Fragment implements View.OnClickListener {
    /**
     * These rows are only set in onCreateView; clearSelection and onClick need that to have run
     * first.
     */
    public LinearLayout youtubeLayout;
    public LinearLayout facebookLayout;
    public LinearLayout afreecaLayout;
    public LinearLayout recordLayout;
    public LinearLayout rtmpLayout;
    public LinearLayout rtspLayout;
    public LinearLayout blackboxLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Repeats on every rebuild triggered by setUserVisibleHint, so any channel chosen on an
        // earlier visit is replaced by "none".
        LooknTellApp.getPrefStore().putString("menu_camera", "USB Camera");
        LooknTellApp.getPrefStore().putString("menu_channel", "none");
        View view = inflater.inflate(R.layout.fragment_memu_usbcamera, container,
                false);

        // Clicks on every row come to onClick, which tells the rows apart by view id.
        this.youtubeLayout = view
                .findViewById(R.id.ll_youtube);
        this.youtubeLayout.setOnClickListener(this);

        this.facebookLayout = view
                .findViewById(R.id.ll_facebook);
        this.facebookLayout.setOnClickListener(this);

        this.afreecaLayout = view.findViewById(R.id.ll_afreeca);
        this.afreecaLayout.setOnClickListener(this);

        this.recordLayout = view.findViewById(R.id.ll_record);
        this.recordLayout.setOnClickListener(this);

        this.rtmpLayout = view
                .findViewById(R.id.ll_rtmp);
        this.rtmpLayout.setOnClickListener(this);

        this.rtspLayout = view
                .findViewById(R.id.ll_rtsp);
        this.rtspLayout.setOnClickListener(this);

        this.blackboxLayout = view
                .findViewById(R.id.ll_blackbox);
        this.blackboxLayout.setOnClickListener(this);
        return view;
    }

    /**
     * Restores a transparent background and full opacity on all seven rows. onClick calls it
     * before marking a row, so only one row is marked at a time.
     */
    public void clearSelection() {
        this.youtubeLayout.setBackgroundResource(android.R.color.transparent);
        this.youtubeLayout.setAlpha(1.0f);

        this.facebookLayout.setBackgroundResource(android.R.color.transparent);
        this.facebookLayout.setAlpha(1.0f);

        this.afreecaLayout.setBackgroundResource(android.R.color.transparent);
        this.afreecaLayout.setAlpha(1.0f);

        this.recordLayout.setBackgroundResource(android.R.color.transparent);
        this.recordLayout.setAlpha(1.0f);

        this.rtmpLayout.setBackgroundResource(android.R.color.transparent);
        this.rtmpLayout.setAlpha(1.0f);

        this.rtspLayout.setBackgroundResource(android.R.color.transparent);
        this.rtspLayout.setAlpha(1.0f);

        this.blackboxLayout.setBackgroundResource(android.R.color.transparent);
        this.blackboxLayout.setAlpha(1.0f);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page does nothing; only becoming visible triggers the rebuild below.
        if (isVisibleToUser){
            // Detach and re-attach so the view is rebuilt when the page is shown
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The detach and attach pair tears the view down and runs onCreateView again, which
            // clears the highlight and resets the channel.
            ft.detach(this);
            ft.attach(this);
            // This does not throw if the host has already saved its state, though the rebuild may
            // then be lost on restore.
            ft.commitAllowingStateLoss();


        }

    }
    /**
     * Example: tapping the Record row unmarks all rows, gives the Record row the menu_select_color
     * background at alpha 0.5, and stores "Record" under "menu_channel".
     */
    public void onClick(View v) {
        this.clearSelection();
        switch (v.getId()) {
            case R.id.ll_youtube:
                this.youtubeLayout
                        .setBackgroundResource(R.color.menu_select_color);
                this.youtubeLayout.setAlpha(0.5f);
                LooknTellApp.getPrefStore().putString("menu_channel", "Youtube");
                break;
            case R.id.ll_facebook:
                this.facebookLayout
                        .setBackgroundResource(R.color.menu_select_color);
                this.facebookLayout.setAlpha(0.5f);
                LooknTellApp.getPrefStore().putString("menu_channel", "Facebook");
                break;
            case R.id.ll_afreeca:
                this.afreecaLayout
                        .setBackgroundResource(R.color.menu_select_color);
                this.afreecaLayout.setAlpha(0.5f);
                LooknTellApp.getPrefStore().putString("menu_channel", "Afreeca TV");
                break;
            case R.id.ll_record:
                this.recordLayout
                        .setBackgroundResource(R.color.menu_select_color);
                this.recordLayout.setAlpha(0.5f);
                LooknTellApp.getPrefStore().putString("menu_channel", "Record");
                break;
            case R.id.ll_rtmp:
                this.rtmpLayout
                        .setBackgroundResource(R.color.menu_select_color);
                this.rtmpLayout.setAlpha(0.5f);
                LooknTellApp.getPrefStore().putString("menu_channel", "RTMP");
                break;
            case R.id.ll_rtsp:
                this.rtspLayout
                        .setBackgroundResource(R.color.menu_select_color);
                this.rtspLayout.setAlpha(0.5f);
                LooknTellApp.getPrefStore().putString("menu_channel", "RTSP");
                break;
            case R.id.ll_blackbox:
                this.blackboxLayout
                        .setBackgroundResource(R.color.menu_select_color);
                this.blackboxLayout.setAlpha(0.5f);
                LooknTellApp.getPrefStore().putString("menu_channel", "BlackBox");
                break;
            // An unmatched id leaves all rows unmarked while the stored channel stays as it was.
            default:
                break;
        }

    }
}
