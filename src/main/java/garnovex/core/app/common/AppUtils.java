/*
 * Static helpers over the app's default SharedPreferences and over receiver registration. The
 * reads return the given default while SystemEnv has no context, so they can be called before it
 * is set.
 */
package garnovex.core.app.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import garnovex.core.util.SystemEnv;

public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The app's default settings, or null while there is no context yet.
     */
    private static SharedPreferences settings() {
        Context context = SystemEnv.getContext();
        // The file is the package name plus "_preferences" in private mode, the name
        // PreferenceManager gives the default preferences, so both see the same values.
        return context == null ? null : context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences settings = settings();
        return settings == null ? defaultValue : settings.getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences settings = settings();
        return settings == null ? defaultValue : settings.getString(key, defaultValue);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second call does no harm.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // Not registered, or already gone: nothing to undo.
        }
    }
}
