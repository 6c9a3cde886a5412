/*
 * Stand-in of the system's activity task for Robolectric; not the real system.
 */
package com.pelvatia.skxpro.fwinstaller.standin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.pelvatia.skxpro.fwinstaller.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * The toolbar's Up arrow ends in Activity.navigateUpTo with the parent the manifest names, and the system then
 * returns to that parent; Robolectric keeps no task, so there it does nothing. Here it starts the parent from the
 * Up intent and finishes the activity, as the system does for a parent in the standard launch mode.
 * Use with {@code @Config(shadows = ShadowUpNavigation.class)}.
 */
@Implements(Activity.class)
public class ShadowUpNavigation extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        realActivity.startActivity(upIntent);
        realActivity.finish();
        return true;
    }

    /** Taps the Up arrow in the activity's toolbar. */
    public static void tapUp(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ArrayList<View> arrow = new ArrayList<>();
        toolbar.findViewsWithText(arrow, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        arrow.get(0).performClick();
    }
}
