/*
 * Robolectric tests start the app's main activity, autofill service, unlock activity and
 * clipboard-expiry receiver, and check what each hands back, first with the native library and
 * then without it. The helpers build a screen of two hinted text fields and wrap it in an assist
 * structure and fill contexts. The service gets callbacks whose binder interfaces are dynamic
 * proxies, and each call on them records its arguments in answers. JUnit gives every test a fresh
 * instance, so answers starts empty each time.
 */
package dev.pantry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.*;
import android.app.assist.AssistStructure;
import android.content.*;
import android.content.pm.*;
import android.os.Looper;
import android.service.autofill.*;
import android.util.Log;
import android.view.autofill.*;
import android.widget.*;
import forma.android.*;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries are keyed by method name only, so a save's onSuccess and a fill's onSuccess share
     * one entry and the later call wins.
     */
    private Map<String, Object[]> answers = new HashMap<>();

    @Test
    public void mainActivityStarts() {
        // setup runs the activity through create, start and resume, so a true mResumed shows the
        // launch finished without throwing.
        assertTrue(ReflectionHelpers.<Boolean>getField(
            Robolectric.buildActivity(MainActivity.class).setup().get(), "mResumed"));
    }

    @Test
    public void savedValuesAreFilledBack() {
        FormaAutofillService service = Robolectric.setupService(FormaAutofillService.class);
        // Saving first stores ana and hunter2 under their hints, and the fill below then
        // overwrites the save's recorded onSuccess.
        save(service);
        assertTrue(answers.containsKey("onSuccess"));
        FillResponse response = (FillResponse) fill(service, form("", ""))[0];
        assertEquals(List.of(AutofillValue.forText("ana"), AutofillValue.forText("hunter2")),
            response.getDatasets().get(0).getFieldValues());
        // A bare activity has no hinted fields, so this fill's recorded response is null.
        assertNull(fill(service, Robolectric.setupActivity(Activity.class))[0]);
    }

    @Test
    public void unlockAnswersTheResponse() {
        // The unlock activity receives an empty form's structure and must finish at once with an
        // authentication result.
        Intent intent = new Intent().putExtra(
            AutofillManager.EXTRA_ASSIST_STRUCTURE, contexts(form("", "")).get(0).getStructure());
        Activity activity =
            Robolectric.buildActivity(FormaUnlockActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent()
            .getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT));
    }

    @Test
    public void expiryClearsTheClipboard() {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("secret", "hunter2"));
        assertEquals("the timed secret copy was cleared", expire().msg);
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void withoutTheLibraryEachJobFails() {
        PackageInfo info =
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("dev.pantry");
        // Every activity, service and receiver of the package now names a library called absent,
        // so loading native code fails and each job must take its failure path.
        Stream.of(info.activities, info.services, info.receivers).flatMap(Arrays::stream)
            .forEach(component -> component.metaData.putString("android.app.lib_name", "absent"));
        FormaAutofillService service = Robolectric.setupService(FormaAutofillService.class);
        // With no onSuccess recorded, fill returns the onFailure arguments, where the message
        // follows the request id.
        Object failure = fill(service, form("", ""))[1];
        save(service);
        // The save's onFailure replaces the fill's entry, with the message as its first argument.
        assertEquals(failure, answers.get("onFailure")[0]);
        assertTrue(failure.toString().startsWith("forma autofill is not available"));
        Activity activity = Robolectric.buildActivity(FormaUnlockActivity.class).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent()
            .getBooleanExtra("forma.autofill.cancelled", false));
        assertEquals(Log.ERROR, expire().type);
    }

    private ShadowLog.LogItem expire() {
        // Clearing first makes index 0 this broadcast's log, and idling the main looper delivers
        // the broadcast before the logs are read.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(app, ClipboardExpiry.class));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("forma").get(0);
    }

    private void save(FormaAutofillService service) {
        // SaveCallback is built by reflection around a recording proxy.
        service.onSaveRequest(new SaveRequest(contexts(form("ana", "hunter2")), null, null),
            ReflectionHelpers.callConstructor(
                SaveCallback.class, from(ISaveCallback.class, recorder(ISaveCallback.class))));
    }

    private Object[] fill(FormaAutofillService service, Activity activity) {
        service.onFillRequest(
            new FillRequest(1, contexts(activity), new ArrayList<>(), null, 0, null, null),
            null, new FillCallback(recorder(IFillCallback.class), 1));
        // If neither callback method was called, this returns null.
        return answers.getOrDefault("onSuccess", answers.get("onFailure"));
    }

    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answers.put(method.getName(), args)));
    }

    private static ArrayList<FillContext> contexts(Activity activity) {
        // Setting the component fixes the package the structure reports, and the context id 1
        // matches the request id that fill uses.
        AssistStructure structure = new AssistStructure(activity, true, 0);
        structure.setActivityComponent(new ComponentName("com.example.shop", "Login"));
        return new ArrayList<>(List.of(new FillContext(1, structure, new AutofillId(1))));
    }

    private static Activity form(String user, String password) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Each pair is a hint and its text, and -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        for (String[] field : new String[][] {{"username", user}, {"password", password}}) {
            EditText text = new EditText(activity);
            text.setAutofillHints(field[0]);
            text.setText(field[1]);
            activity.addContentView(text, new LinearLayout.LayoutParams(-1, -2));
        }
        return activity;
    }
}
