/*
 * Application object that holds the current app mode and the shared sync settings object. It also
 * counts started and created activities by listening to its own activity lifecycle callbacks.
 * onCreate registers those callbacks before any activity starts, so startedCount rises and falls
 * with each onActivityStarted and onActivityStopped. isInBackground uses that count to report
 * whether no activity is started.
 */
package com.pelvatia.skxpro.fwinstaller;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pelvatia.skxpro.fwinstaller.ktsync.BarcodeSettings;

import java.util.ArrayList;
import java.util.List;

public class SKXProApplication extends Application implements Application.ActivityLifecycleCallbacks {
  public enum AppMode {
    KTSYNC,
    INSTALLER
  }
  public BarcodeSettings syncManager;

  /**
   * Starts as KTSYNC until setMode changes it.
   */
  private AppMode mode = AppMode.KTSYNC;
  private int startedCount;
  private List<Activity> activities = new ArrayList<>();

  public AppMode getMode() {
    return mode;
  }

  public boolean isInBackground() {
    // Also true before any activity has started, since the count begins at 0.
    return startedCount == 0;
  }

  public void setMode(AppMode mode) {
    this.mode = mode;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    activities.add(activity);
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    activities.remove(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

  }

  @Override
  public void onActivityStarted(Activity activity) {
    startedCount++;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // The guard keeps the count from going below zero if a stop arrives without a matching start.
    if (startedCount > 0) {
      startedCount--;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.registerActivityLifecycleCallbacks(this);

    syncManager = BarcodeSettings.getInstance(this);
    syncManager.registerListener(this);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    syncManager.unregisterListener(this);
    this.unregisterActivityLifecycleCallbacks(this);
  }
}
