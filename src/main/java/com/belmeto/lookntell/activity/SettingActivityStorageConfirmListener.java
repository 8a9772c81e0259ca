package com.belmeto.lookntell.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import com.belmeto.lookntell.LooknTellApp;
import com.belmeto.lookntell.R;

import java.io.File;

/** Saves the chosen storage type and updates the storage labels in SettingActivity. */
class SettingActivityStorageConfirmListener implements DialogInterface.OnClickListener {
  final SettingActivity activity;

  SettingActivityStorageConfirmListener(final SettingActivity settingActivity) {
    activity = settingActivity;

  }

  @Override public void onClick(final DialogInterface dialog, final int id) {
    // Index 1 requires a second storage volume after the primary external one; without a mounted
    // card nothing is saved and the toast says so, as when the dialog cannot open.
    File[] dir = activity.context.getExternalFilesDirs("Look&Tell");
    if (activity.storageType == 1 && (dir.length < 2 || dir[1] == null)) {
      Toast.makeText(activity.context, R.string.info_not_exist_memory, Toast.LENGTH_SHORT).show();
      return;
    }
    // Saves the index last set by the select listener, on every confirm.
    LooknTellApp.getPrefStore().putInt("storage_type", activity.storageType);

    if (activity.storageType == 1) {
      activity.memoryText.setText(R.string.info_external_memory);
      LooknTellApp.getPrefStore().putString("storage_sdcard", dir[1].getPath());
      String externalpath = LooknTellApp.getPrefStore().getString("storage_sdcard");
      // For example, "/storage/sd/Android/data/app/files/Look&Tell" becomes the label plus
      // "/Android/data/app/files/Look&Tell".
      externalpath = activity.getString(R.string.info_external_memory) + "/"
              + externalpath.substring(externalpath.lastIndexOf("Android"));
      activity.externalPathText.setText(externalpath);
      activity.externalPathText.setVisibility(View.VISIBLE);
    } else {
      activity.memoryText.setText(R.string.info_internal_memory);
      activity.externalPathText.setVisibility(View.GONE);
      // Any storage type other than 1 clears the saved card path.
      LooknTellApp.getPrefStore().putString("storage_sdcard", "");
    }
  }
}
