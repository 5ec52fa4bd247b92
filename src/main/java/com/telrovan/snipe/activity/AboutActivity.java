/*
 * Shows the about screen, with the app's name and the build's version name joined by a space in
 * its version text view.
 */
package com.telrovan.snipe.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.telrovan.snipe.BuildConfig;
import com.telrovan.snipe.R;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.aboutVersion)).setText(
                getString(R.string.snipe_app_name) + " " + BuildConfig.VERSION_NAME);
    }
}
