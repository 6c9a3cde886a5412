package com.pelvatia.skxpro.fwinstaller.ktsync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.pelvatia.skxpro.fwinstaller.binding.ActivityAboutBinding;
import com.pelvatia.skxpro.fwinstaller.ktsync.model.AppViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void versionTextFollowsTheModel() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // bind() on a bound root returns the binding the activity made.
        ViewGroup content = activity.findViewById(android.R.id.content);
        ActivityAboutBinding binding = DataBindingUtil.bind(content.getChildAt(0));
        assertEquals("Version: 1.0", binding.versionText.getText().toString());

        AppViewModel model = new ViewModelProvider(activity).get(AppViewModel.class);
        model.version.set("Version: 2.0");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Version: 2.0", binding.versionText.getText().toString());
    }
}
