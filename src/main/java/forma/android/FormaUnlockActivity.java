/*
 * Activity that loads the native library named in its manifest metadata, obtains a helper through
 * nativeAttach and calls the helper's onUnlock method by reflection with this activity and its
 * launching intent. The helper then drives the rest of the unlock. If any step throws, the
 * activity logs the error and finishes at once with a cancelled result.
 */
package forma.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/** Thin bridge that shows the autofill unlock through the native library's helper. */
public final class FormaUnlockActivity extends Activity {
    private static final int PROTOCOL = 1;
    private static final String TAG = "forma";

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        try {
            final ActivityInfo info = getPackageManager().getActivityInfo(
                new ComponentName(this, FormaUnlockActivity.class),
                PackageManager.GET_META_DATA);
            System.loadLibrary(info.metaData.getString("android.app.lib_name"));
            final Object helper = nativeAttach(this, PROTOCOL);
            helper.getClass()
                .getMethod("onUnlock", Activity.class, Intent.class)
                .invoke(helper, this, getIntent());
        } catch (final Throwable error) {
            Log.e(TAG, "the autofill unlock could not be shown", error);
            // The caller receives RESULT_CANCELED together with the forma.autofill.cancelled flag,
            // and finish() runs immediately, so the activity never appears.
            setResult(RESULT_CANCELED, new Intent().putExtra("forma.autofill.cancelled", true));
            finish();
        }
    }

    private static native Object nativeAttach(Context context, int protocol);
}
