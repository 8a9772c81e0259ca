package com.belmeto.lookntell.activity;

/**
 * Polls the screen orientation and refreshes the ShareHelper grid when it changes.
 */
class ShareHelperColumnRefreshTask implements Runnable {
  final ShareHelper helper;

  ShareHelperColumnRefreshTask(final ShareHelper shareHelper) {
    helper = shareHelper;
  }

  @Override public void run() {
    int orientation = helper.getScreenOrientation();

    if (orientation != helper.orientation) {
      if (orientation == 0) {
        helper.gridView.setNumColumns(3);
      } else {
        helper.gridView.setNumColumns(3);
      }

      helper.orientation = orientation;
      // Refresh the grid view
      ((ShareHelper.ShareItemAdapter) helper.gridView.getAdapter()).notifyDataSetChanged();
    }

    // The task reposts itself every 100 ms and keeps polling until its callbacks are removed from
    // helper.handler.
    helper.handler.postDelayed(this, 100);
  }
}
