/* Stand-in for the games SDK's GameActivity, not served here: it loads the activity's library. */
package com.google.androidgamesdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class GameActivity extends Activity {
    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        try {
            System.loadLibrary(getPackageManager()
                .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.lib_name"));
        } catch (final PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }
}
