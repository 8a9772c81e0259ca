/*
 * Dialog button handler that closes the dialog, shows a short toast and finishes the fragment's
 * activity.
 */
package com.serenegiant.activity.social;

import android.content.DialogInterface;
import android.widget.Toast;

import com.belmeto.lookntell.R;

class LiveNotEnabledClickListener implements DialogInterface.OnClickListener {
    final LiveFragment fragment;

    LiveNotEnabledClickListener(LiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        Toast.makeText(fragment.getContext(), R.string.live_not_enable, Toast.LENGTH_SHORT).show();
        // getActivity() returns null once the fragment is detached, so this needs the fragment
        // still attached.
        fragment.getActivity().finish();
    }
}
