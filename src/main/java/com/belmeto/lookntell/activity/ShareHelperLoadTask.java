/*
 * Runnable that downloads the video thumbnail into ShareHelper's share cache directory and stores
 * the returned path on the helper.
 */
package com.belmeto.lookntell.activity;

/** Fetches the video thumbnail for ShareHelper. */
class ShareHelperLoadTask implements Runnable {
  final ShareHelper helper;

  ShareHelperLoadTask(final ShareHelper shareHelper) {
    helper = shareHelper;
  }

  @Override public void run() {
    try {
      helper.thumbnailPath = helper.downloadThumbnail(helper.videoThumbnailUrl,
        helper.getShareCacheDir());
    } catch (Exception ex) {
      // Any failure is only printed, and thumbnailPath keeps whatever value it had before.
      ex.printStackTrace();
    }
  }
}
