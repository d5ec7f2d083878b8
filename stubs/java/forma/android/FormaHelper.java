/* Stand-in for the helper that libpantry (stubs/jni/pantry.c) creates; it keeps no lock. */
package forma.android;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.content.*;
import android.os.CancellationSignal;
import android.service.autofill.*;
import android.view.autofill.*;
import android.widget.RemoteViews;

import dev.pantry.R;

import java.util.ArrayList;
import java.util.List;

public final class FormaHelper {
    private final Context context;

    public FormaHelper(final Context context) {
        this.context = context;
    }

    public void onFillRequest(
        final FillRequest request,
        final CancellationSignal cancellation,
        final FillCallback callback) {
        callback.onSuccess(respond(last(request.getFillContexts())));
    }

    public void onSaveRequest(final SaveRequest request, final SaveCallback callback) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("forma", 0).edit();
        for (final ViewNode field : hinted(last(request.getFillContexts()))) {
            if (field.getText() != null) {
                editor.putString(field.getAutofillHints()[0], field.getText().toString());
            }
        }
        editor.apply();
        callback.onSuccess();
    }

    public void onUnlock(final Activity activity, final Intent intent) {
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(
            AutofillManager.EXTRA_AUTHENTICATION_RESULT,
            respond(intent.getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE))));
        activity.finish();
    }

    public static String expire(final Context context) {
        final ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        final boolean held = clipboard.hasPrimaryClip();
        clipboard.clearPrimaryClip();
        return held ? "the timed secret copy was cleared" : "no timed secret copy was there";
    }

    private FillResponse respond(final AssistStructure structure) {
        final List<ViewNode> fields = hinted(structure);
        if (fields.isEmpty()) {
            return null;
        }
        final AutofillId[] ids = new AutofillId[fields.size()];
        final RemoteViews item =
            new RemoteViews(context.getPackageName(), R.layout.forma_autofill_item);
        final Dataset.Builder dataset = new Dataset.Builder(item);
        String label = null;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = fields.get(i).getAutofillId();
            final String hint = fields.get(i).getAutofillHints()[0];
            final String value = context.getSharedPreferences("forma", 0).getString(hint, null);
            if (value != null) {
                dataset.setValue(ids[i], AutofillValue.forText(value));
                label = "username".equals(hint) ? value : label == null ? hint : label;
            }
        }
        final FillResponse.Builder response = new FillResponse.Builder()
            .setSaveInfo(new SaveInfo.Builder(SaveInfo.SAVE_DATA_TYPE_GENERIC, ids).build());
        if (label != null) {
            item.setTextViewText(R.id.forma_autofill_label, label);
            item.setTextViewText(
                R.id.forma_autofill_detail, structure.getActivityComponent().getPackageName());
            response.addDataset(dataset.build());
        }
        return response.build();
    }

    private static AssistStructure last(final List<FillContext> contexts) {
        return contexts.get(contexts.size() - 1).getStructure();
    }

    private static List<ViewNode> hinted(final AssistStructure structure) {
        final List<ViewNode> fields = new ArrayList<>();
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            hinted(structure.getWindowNodeAt(i).getRootViewNode(), fields);
        }
        return fields;
    }

    private static void hinted(final ViewNode node, final List<ViewNode> fields) {
        if (node.getAutofillHints() != null) {
            fields.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            hinted(node.getChildAt(i), fields);
        }
    }
}
