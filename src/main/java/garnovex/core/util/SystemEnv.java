/*
 * Keeps process-wide state in static volatile fields, read and written from any thread. setContext
 * clears the cached BLE answer so the next hasBle asks the new context's PackageManager.
 * setVisibility tells every registered Handler when the app's visibility actually changes.
 */
package garnovex.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the library knows of the app around it: its context, whether the system has BLE, and
 * whether the app is visible.
 */
public final class SystemEnv {
    public enum Visibility {
        Visible,
        Hidden
    }

    /**
     * Each handler gets a message, with the new Visibility's ordinal as what, when the app's
     * visibility changes.
     */
    public static final List<Handler> visibilityHandlers = new CopyOnWriteArrayList<>();
    private static volatile Context context;
    private static volatile Boolean bleSupported;
    private static volatile Visibility visibility = Visibility.Visible;

    private SystemEnv() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context appContext) {
        context = appContext;
        refreshState();
    }

    public static boolean hasBle() {
        // Both volatiles are copied once so the check and the use read the same values. With no
        // context the answer is false and nothing is cached, so a later call can still ask.
        Boolean supported = bleSupported;
        Context current = context;
        if (supported == null && current != null) {
            supported = current.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            bleSupported = supported;
        }
        return supported != null && supported;
    }

    public static void refreshState() {
        bleSupported = null;
    }

    public static Visibility getVisibility() {
        return visibility;
    }

    public static void setVisibility(Visibility newVisibility) {
        // Repeating the current value sends nothing, so handlers see only real changes; Visible
        // arrives as what 0 and Hidden as what 1.
        if (visibility == newVisibility) {
            return;
        }
        visibility = newVisibility;
        for (Handler handler : visibilityHandlers) {
            handler.sendEmptyMessage(newVisibility.ordinal());
        }
    }

    public static void addVisibilityHandler(Handler handler) {
        // The contains check means a handler added twice through here still gets one message per
        // change.
        if (handler != null && !visibilityHandlers.contains(handler)) {
            visibilityHandlers.add(handler);
        }
    }
}
