package com.belmeto.lookntell.notice;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belmeto.lookntell.R;

/**
 * The notices screen opened from the settings' notice row.
 */
public class NoticeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
    }
}
