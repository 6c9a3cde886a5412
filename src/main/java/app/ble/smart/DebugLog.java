/*
 * Writes debug logs per category, letting a message through only when its category, or
 * ALL_CATEGORY, is in the static enabled set.
 */
package app.ble.smart;

import android.util.Log;

import java.util.ArrayList;

class DebugLog {

    private static ArrayList<LogCategory> enabledCategories = new ArrayList<>();

    static void logIfEnabled(LogCategory cat, String TAG, String message){

        if( enabledCategories.contains( LogCategory.ALL_CATEGORY) ||
            enabledCategories.contains(cat)){

            // Messages go out at debug level under the caller's own tag.
            Log.d(TAG,message);

        }
    }

    static boolean isEnabled(LogCategory category){
        return enabledCategories.contains( LogCategory.ALL_CATEGORY) ||
            enabledCategories.contains(category);
    }

    /**
     * Unlike isEnabled, this ignores ALL_CATEGORY, so only the exact category counts.
     */
    static boolean isExplicitlyEnabled(LogCategory category){
        return enabledCategories.contains(category);
    }
}
