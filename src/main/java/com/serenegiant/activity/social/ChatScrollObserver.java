/*
 * Keeps the comment list on its newest entry: each time the adapter reports a change, the last
 * position is selected.
 */
package com.serenegiant.activity.social;

import android.database.DataSetObserver;

class ChatScrollObserver extends DataSetObserver {

	final CameraLiveFragment fragment;
	
	ChatScrollObserver(CameraLiveFragment fragment){
		super();
		this.fragment = fragment;
	}
	@Override
	public void onChanged() {
		super.onChanged();
		fragment.commentList.setSelection(fragment.commentAdapter.getCount() - 1);
		
	}

}
