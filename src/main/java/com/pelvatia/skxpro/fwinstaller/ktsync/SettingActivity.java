/*
 * Hosts the settings pages in one fragment container, starting with SettingsFragment, and makes
 * leaving a page go through that page's save. The toolbar arrow and the system back button both
 * reach onBackPressed, which saves a BaseSettingFragment and pops one page when the result
 * arrives. The home menu item reaches onConfirm, which saves and then closes the whole activity.
 * Each save returns an RxJava Disposable that is collected in one CompositeDisposable and disposed
 * in onDestroy. A broadcast receiver registered in onCreate closes the activity on either of two
 * close actions.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.pelvatia.skxpro.fwinstaller.R;
import com.pelvatia.skxpro.fwinstaller.ktsync.callbacks.ScreenCallback;
import com.pelvatia.skxpro.fwinstaller.ktsync.preferences.BaseSettingFragment;
import com.pelvatia.skxpro.fwinstaller.ktsync.preferences.SettingsFragment;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class SettingActivity extends AppCompatActivity implements ScreenCallback {

    private CompositeDisposable disposables;

    /**
     * Result callback for a save started from back: a failed save shows a toast, and the page is
     * popped in both cases.
     */
    private void popBackStackOnResult(boolean result) {
        if (!result) {
            Toast.makeText(this, R.string.error_set_config_failed, Toast.LENGTH_LONG).show();
        }
        getFragmentManager().popBackStack();
    }

    /**
     * Same as popBackStackOnResult but closes the activity instead of leaving one page.
     */
    private void finishOnResult(boolean result) {
        if (!result) {
            Toast.makeText(this, R.string.error_set_config_failed, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Makes the toolbar navigation arrow act like the system back button.
     */
    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Sets the title only when an action bar is installed; with none, the call does nothing.
     */
    @Override
    public void setTitle(int titleId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    @Override
    public void onConfirm() {
        // Only a BaseSettingFragment is saved; any other fragment, or an empty container for which
        // findFragmentById returns null, closes the activity at once.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BaseSettingFragment) {
            // finishOnResult receives the save outcome, and the Disposable is kept so onDestroy
            // can dispose a save still in progress.
            Disposable disposable = ((BaseSettingFragment)fragment).saveSettings(
                    this::finishOnResult,
                    true
            );
            // saveSettings may return null, so only a non-null result is passed to disposables.add.
            if (disposable != null) {
                disposables.add(disposable);
            }
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With no BaseSettingFragment showing, the superclass back handling runs instead of a
        // save.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BaseSettingFragment) {
            Disposable disposable = ((BaseSettingFragment)fragment).saveSettings(
                    this::popBackStackOnResult, false);
            if (disposable != null) {
                disposables.add(disposable);
            }
        } else {
            super.onBackPressed();
        }
    }

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Putting the constant first means a null action matches neither branch instead of
            // throwing.
            if ("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE".equals(action)) {
                finish();
            } else if ("com.pelvatia.ktsync.skxpro.fwinstaller.CONNECTION_CLOSE".equals(action)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Created before any save can start, because onConfirm and onBackPressed add to it without
        // a null check.
        disposables = new CompositeDisposable();

        // One receiver with two filters receives both actions, and the single unregisterReceiver
        // call in onDestroy removes both registrations.
        registerReceiver(connectionReceiver, new IntentFilter("com.pelvatia.skxpro.fwinstaller.ktsync.APP_CLOSE"));
        registerReceiver(connectionReceiver, new IntentFilter("com.pelvatia.ktsync.skxpro.fwinstaller.CONNECTION_CLOSE"));

        // After recreation the fragment manager has already restored the page that was shown.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, new SettingsFragment());
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ktsync_setting, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectionReceiver);

        // Disposing the composite disposes every save added to it, and any Disposable added
        // afterwards is disposed at once.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // Saves and closes the whole activity, unlike back, which leaves only one page.
        if (menuItemId == R.id.action_home) {
            onConfirm();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
