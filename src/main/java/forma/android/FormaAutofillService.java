/*
 * Forwards the system's autofill fill and save requests to a helper object created by the native
 * library. onCreate loads the library named in the service's manifest metadata, obtains the helper
 * through nativeAttach, and looks up its onFillRequest and onSaveRequest methods once. Both
 * request handlers then invoke those cached methods. If any setup step throws, helper stays null
 * and failure holds a message that every later request reports through its callback.
 */
package forma.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillRequest;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Thin reflective bridge from Android's AutofillService to a helper object
 * supplied by the native library.
 */
public final class FormaAutofillService extends AutofillService {
    private static final int PROTOCOL = 1;
    private static final String TAG = "forma";

    /**
     * Non-null only when onCreate both attached and resolved the two methods, so fill and save are
     * usable whenever this is set.
     */
    private Object helper;
    private Method fill;
    private Method save;
    /**
     * Set only when setup fails, so it is null whenever helper is non-null.
     */
    private String failure;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            final ServiceInfo info = getPackageManager().getServiceInfo(
                new ComponentName(this, FormaAutofillService.class),
                PackageManager.GET_META_DATA);
            System.loadLibrary(info.metaData.getString("android.app.lib_name"));
            // Any Throwable is caught, including an UnsatisfiedLinkError from loading or linking,
            // so the service still starts and answers requests with a failure.
            helper = nativeAttach(this, PROTOCOL);
            final Class<?> kind = helper.getClass();
            fill = kind.getMethod(
                "onFillRequest", FillRequest.class, CancellationSignal.class, FillCallback.class);
            save = kind.getMethod("onSaveRequest", SaveRequest.class, SaveCallback.class);
        } catch (final Throwable error) {
            failure = "forma autofill is not available: " + error;
            helper = null;
            Log.e(TAG, failure, error);
        }
    }

    @Override
    public void onFillRequest(
        final FillRequest request,
        final CancellationSignal cancellation,
        final FillCallback callback) {
        // The field is read once into a local so the null check and the invoke use the same
        // reference.
        final Object helper = this.helper;
        if (helper == null) {
            callback.onFailure(failure);
            return;
        }
        try {
            fill.invoke(helper, request, cancellation, callback);
        } catch (final InvocationTargetException | IllegalAccessException error) {
            Log.e(TAG, "the autofill request failed", error);
            callback.onFailure(String.valueOf(
                error.getCause() != null ? error.getCause() : error));
        }
    }

    @Override
    public void onSaveRequest(final SaveRequest request, final SaveCallback callback) {
        final Object helper = this.helper;
        if (helper == null) {
            callback.onFailure(failure);
            return;
        }
        try {
            // Mirrors the fill path, with the same failure reporting.
            save.invoke(helper, request, callback);
        } catch (final InvocationTargetException | IllegalAccessException error) {
            Log.e(TAG, "the autofill save failed", error);
            callback.onFailure(String.valueOf(
                error.getCause() != null ? error.getCause() : error));
        }
    }

    private static native Object nativeAttach(Context context, int protocol);
}
