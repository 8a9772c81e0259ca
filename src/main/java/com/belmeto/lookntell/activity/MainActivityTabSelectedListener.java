package com.belmeto.lookntell.activity;

import android.support.design.widget.TabLayout;

import com.belmeto.lookntell.LooknTellApp;

/** Stores the text of the camera menu tab picked in MainActivity. */
class MainActivityTabSelectedListener implements TabLayout.OnTabSelectedListener {
  final MainActivity activity;

  MainActivityTabSelectedListener(final MainActivity mainActivity) {
    activity = mainActivity;
  }

  /**
   * Each call overwrites the "menu_camera" preference with the string form of tab.getText(). The other
   * two callbacks store nothing.
   */
  @Override public void onTabSelected(final TabLayout.Tab tab) {
    LooknTellApp.getPrefStore().putString("menu_camera", tab.getText().toString());
  }

  @Override public void onTabUnselected(final TabLayout.Tab tab) {
    // No-op
  }

  @Override public void onTabReselected(final TabLayout.Tab tab) {
    // No-op
  }
}
