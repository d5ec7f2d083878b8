/*
 * Broadcast receiver that, on each broadcast, reads its own manifest metadata to find which native
 * library to load, loads it, and passes the context and intent to that library's expiry routine.
 * It logs the status string the routine returns, and any failure along the way is logged instead
 * of thrown.
 */
package forma.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Clears forma's timed clipboard copy. The library named by the receiver's
 * {@code android.app.lib_name} metadata does the work.
 */
public final class ClipboardExpiry extends BroadcastReceiver {
    private static final int PROTOCOL = 1;
    private static final String TAG = "forma";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final ActivityInfo info = context.getPackageManager().getReceiverInfo(
                new ComponentName(context, ClipboardExpiry.class),
                PackageManager.GET_META_DATA);
            // If the receiver declares no metadata bundle, metaData is null, and the resulting
            // NullPointerException lands in the catch below.
            System.loadLibrary(info.metaData.getString("android.app.lib_name"));
            Log.i(TAG, nativeExpire(context, intent, PROTOCOL));
        } catch (final Exception | UnsatisfiedLinkError error) {
            // Log the failure without crashing the receiver.
            Log.e(TAG, "the timed secret copy could not be cleared", error);
        }
    }

    /** Runs the native expiry and returns a status message to log. */
    private static native String nativeExpire(Context context, Intent intent, int protocol);
}
