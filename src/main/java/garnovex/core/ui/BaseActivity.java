/*
 * Counts started activities in one static counter: the first onStart reports Visible and the last
 * onStop Hidden, so moving between two activities, where the new one starts before the old one
 * stops, never reports Hidden.
 */
package garnovex.core.ui;

import android.app.Activity;
import android.os.Bundle;

import garnovex.core.util.Permissions;
import garnovex.core.util.SystemEnv;

/**
 * The base of the app's activities: records the application context and reports the app
 * visible while any of them is started.
 */
public class BaseActivity extends Activity {
    /**
     * Lifecycle callbacks run on the main thread, which is why this counter needs no lock.
     */
    private static int started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemEnv.setContext(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started++ == 0) {
            SystemEnv.setVisibility(SystemEnv.Visibility.Visible);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--started == 0) {
            SystemEnv.setVisibility(SystemEnv.Visibility.Hidden);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onResult(requestCode, grantResults);
    }
}
