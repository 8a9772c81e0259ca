/*
 * Splash screen that shows the intro layout and, about one second later, hands over to
 * IntroHandler, which opens the main screen and finishes this one.
 */
package com.belmeto.base.activity;

import android.app.Activity;
import android.os.Bundle;

import com.belmeto.lookntell.R;

import common.app.util.helper.AppHelper;

/**
 * 로딩 액티비티 (SPLASH)
 */
public class IntroActivity extends Activity {

    AppHelper appHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        appHelper = new AppHelper(getApplicationContext());

        // 1초 후 메인 화면으로 이동
        new IntroHandler(this).sendEmptyMessageDelayed(1, 1000);

    }
}
