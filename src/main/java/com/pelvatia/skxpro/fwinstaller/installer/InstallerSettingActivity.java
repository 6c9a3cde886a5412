/*
 * Shows the installer settings in a screen with a toolbar whose body is a SettingsFragment, and
 * closes itself when the app broadcasts its close action. The receiver is registered at the end of
 * onCreate and unregistered in onDestroy, so the two calls stay paired over the activity's life.
 */
package com.pelvatia.skxpro.fwinstaller.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.installer.settings.SettingsFragment;

/**
 * Installer settings screen
 */
public class InstallerSettingActivity extends AppCompatActivity {

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter admits only this one, so an
            // intent with any other action does nothing.
            if ("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE".equals(intent.getAction())) {
                    finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installer_setting);

        // set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's up arrow goes through onBackPressed, the same path as the system back
        // button.
        toolbar.setNavigationOnClickListener(v -> onBackClick(v));

        // On recreation the fragment manager restores the existing fragment from saved state.
        // Adding the fragment only on a fresh start avoids a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, SettingsFragment.newInstance()).commit();
        }

        registerReceiver(closeReceiver, new IntentFilter("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }
}
