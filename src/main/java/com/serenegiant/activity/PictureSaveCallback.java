/*
 * Saves a still from the legacy camera API as a JPEG at quality 100, then asks the media scanner
 * to index it and sends message 302 to the fragment's UI handler. The storage_type preference
 * chooses the folder, and the fragment's timestamp gives the file name.
 */
package com.serenegiant.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.belmeto.lookntell.LooknTellApp;

import java.io.File;
import java.io.FileOutputStream;

@SuppressWarnings("deprecation")
class PictureSaveCallback implements android.hardware.Camera.PictureCallback {
    final CameraUsbFragment fragment;
    PictureSaveCallback(CameraUsbFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onPictureTaken(byte[] data, android.hardware.Camera camera) {
        try {
            // If the data does not decode, bitmap is null, so nothing is written and message 302
            // is not sent.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                File videoDir;
                // When storage_type is 1, the path stored as storage_sdcard is used; otherwise a
                // Look&Tell folder under the public DCIM directory is used, and mkdirs creates any
                // missing parent folders.
                if (LooknTellApp.getPrefStore().getInt("storage_type") == 1) {
                    videoDir = new File(LooknTellApp.getPrefStore().getString("storage_sdcard"));
                } else {
                    videoDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM)
                            + "/Look&Tell");
                }
                if (!videoDir.exists())
                    videoDir.mkdirs();

                File stillFile = new File(videoDir.getPath(), fragment.getTimestamp() + ".jpg");
                // A failed write jumps to the catch below, which only prints it, so neither the
                // scan broadcast nor message 302 happens.
                FileOutputStream fileOutputStream = new FileOutputStream(stillFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                fragment.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + stillFile)));
                fragment.uiHandler.sendEmptyMessage(302);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
