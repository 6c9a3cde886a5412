/*
 * Checks that the main screen's log list follows the view model's log entries and that the clear
 * view empties both. The screen is built and bound under Robolectric, and the main looper is idled
 * after each change so queued updates reach the adapter before the counts are read.
 */
package com.pelvatia.skxpro.fwinstaller.ktsync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.binding.ActivityMainBinding;
import com.pelvatia.skxpro.fwinstaller.ktsync.items.TextItem;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.DeviceSyncViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLogListTest {

    /** The included bottom menu: log entries reach its list, and its clear view empties the log. */
    @Test
    public void logListFollowsTheModelAndClearEmptiesIt() {
        // Set before the activity is built, so the screen sees USB host support from its first
        // lifecycle step.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        ActivityMainBinding binding = DataBindingUtil.bind(content.getChildAt(0));
        // Keyed to the activity, the provider returns the model instance the screen already
        // observes, not a new one.
        DeviceSyncViewModel model = new ViewModelProvider(activity).get(DeviceSyncViewModel.class);

        model.logEntries.add(new TextItem("Connected"));
        // Runs the posted list update, after which one entry gives one row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, binding.contentMain.itemList.getAdapter().getItemCount());

        binding.contentMain.clearButton.performClick();
        // Lets the click's work finish before both counts must drop to zero.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, model.logEntries.size());
        assertEquals(0, binding.contentMain.itemList.getAdapter().getItemCount());
    }
}
