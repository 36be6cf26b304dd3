/*
 * Requests runtime permissions through a BaseActivity and runs a callback once all are granted.
 * Only one request is tracked: request stores its callback in a static slot and onResult, fed by
 * BaseActivity, takes and clears it, so a second request before the first answer replaces the
 * first callback.
 */
package garnovex.core.util;

import android.content.pm.PackageManager;
import android.widget.Toast;

import garnovex.core.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public final class Permissions {
    public static final int REQUEST_CODE = 0x5e1;
    private static Runnable pending;

    private Permissions() {
    }

    /**
     * Asks for the permissions not granted yet, showing the text of each. onGranted runs once all
     * are granted: at once when none is missing, else from the activity's result.
     */
    public static void request(BaseActivity activity, String[] permissions, int[] textIds, Runnable onGranted) {
        List<String> missing = new ArrayList<>();
        StringBuilder texts = new StringBuilder();
        for (int index = 0; index < permissions.length; index++) {
            if (activity.checkSelfPermission(permissions[index]) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permissions[index]);
                // textIds may be shorter than permissions; texts match permissions by index and
                // missing ones are skipped.
                if (index < textIds.length) {
                    texts.append(texts.length() > 0 ? "\n" : "").append(activity.getString(textIds[index]));
                }
            }
        }
        if (missing.isEmpty()) {
            if (onGranted != null) {
                onGranted.run();
            }
            return;
        }
        // Stored before asking, since the answer arrives later through onResult.
        pending = onGranted;
        if (texts.length() > 0) {
            Toast.makeText(activity, texts, Toast.LENGTH_LONG).show();
        }
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Called by BaseActivity with the result of request.
     */
    public static void onResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        Runnable onGranted = pending;
        // Cleared before the results are checked, so a denial also drops the callback and a
        // repeated result can't run it twice.
        pending = null;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (onGranted != null) {
            onGranted.run();
        }
    }
}
