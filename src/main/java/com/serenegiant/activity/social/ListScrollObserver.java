package com.serenegiant.activity.social;

import android.database.DataSetObserver;

/**
 * Scrolls the comment list to its last entry when the data changes.
 */
/*package*/
class ListScrollObserver extends DataSetObserver {

    final UsbLiveFragment fragment;

    ListScrollObserver(UsbLiveFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        super.onChanged();

        int count = fragment.commentAdapter.getCount();
        // Selects the last row so the newest comment stays in view after each data change.
        fragment.commentList.setSelection(count - 1);
    }
}
