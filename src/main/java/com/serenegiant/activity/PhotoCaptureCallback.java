/*
 * Saves a captured picture: decodes the callback's bytes to a bitmap and re-encodes them at JPEG
 * quality 100 into a timestamp-named file. The file goes either in an SD-card folder taken from
 * preferences or in DCIM/Look&Tell. The media scanner is then asked to index it, and message 302
 * is posted so the fragment's handler restarts the camera and reports completion.
 */
package com.serenegiant.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;

import com.belmeto.lookntell.LooknTellApp;

import java.io.File;
import java.io.FileOutputStream;

class PhotoCaptureCallback implements Camera.PictureCallback {

    final CameraFragment fragment;

    PhotoCaptureCallback(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        FileOutputStream fileOutputStream;
        File targetDirectory;
        File imageFile;
        try {
            // A null bitmap means the bytes could not be decoded; then nothing is written and 302
            // is never sent.
            Bitmap bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmapImage != null) {
                // Storage type 1 selects the folder stored under storage_sdcard; any other value
                // uses the public DCIM directory.
                if(LooknTellApp.getPrefStore().getInt("storage_type") == 1) {
                    // SDcard
                    targetDirectory = new File(LooknTellApp.getPrefStore().getString("storage_sdcard"));
                } else {
                    // local
                    targetDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Look&Tell");
                }
                if (!targetDirectory.exists())
                    targetDirectory.mkdirs();

                imageFile = new File(targetDirectory.getPath(), fragment.getTimestamp() + ".jpg");
                fileOutputStream = new FileOutputStream(imageFile);
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
                fragment.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imageFile)));

                // Notify that the picture has been saved
                fragment.handler.sendEmptyMessage(302);
            }
        } catch (Exception e) {
            // Any failure, such as a write error, is only logged, and 302 is not sent.
            e.printStackTrace();
        }
    }
}
