/*
 * Dialog button handler that closes the dialog and starts GetYouTubeLivePermissionActivity from
 * the fragment.
 */
package com.serenegiant.activity.social;

import android.content.DialogInterface;
import android.content.Intent;

import com.belmeto.lookntell.activity.GetYouTubeLivePermissionActivity;

class YouTubePermissionClickListener implements DialogInterface.OnClickListener {
    final LiveFragment fragment;

    YouTubePermissionClickListener(LiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // Launched with startActivity, not for a result, so the fragment gets nothing back when
        // that screen closes.
        Intent intent = new Intent(fragment.getContext(), GetYouTubeLivePermissionActivity.class);
        fragment.startActivity(intent);

    }
}
