/*
 * Shows the bundled license.html from the app assets in a WebView below a toolbar whose navigation
 * button acts like back.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelvatia.skxpro.fwinstaller.R;

public class LicenseActivity extends AppCompatActivity {
    private void goBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (null != getSupportActionBar()) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Routes the toolbar's up button to onBackPressed, closing this screen the same way as the
        // back key.
        mToolbar.setNavigationOnClickListener(v -> goBack(v));

        WebView mWebView = findViewById(R.id.webview);
        if (null != mWebView) {
            // Overview mode with a wide viewport scales the page out to fit the screen width.
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);

            mWebView.loadUrl("file:///android_asset/license.html");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
