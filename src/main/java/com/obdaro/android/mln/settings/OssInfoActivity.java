/*
 * Shows the app's open-source notices as one scrolling, padded text view titled from a string
 * resource.
 */
package com.obdaro.android.mln.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdaro.android.mln.R;

/**
 * Shows the notices of the open-source software the app uses.
 */
public class OssInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.oss_info_title);
        TextView notices = new TextView(this);
        // 16 dp converted to pixels: at a density of 2.0 this gives 32 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        notices.setPadding(padding, padding, padding, padding);
        notices.setText(R.string.oss_notices);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(notices);
        setContentView(scrollView);
    }
}
