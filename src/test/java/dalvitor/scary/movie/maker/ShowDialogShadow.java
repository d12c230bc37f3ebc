/*
 * Replaces ShadowActivity.showDialog for every screen. Dialogs are cached per id in
 * ShadowActivity's own private dialogForId map, so the superclass sees the same cache. A dialog is
 * created reflectively only when the map has none for the id, and it is prepared on every call.
 * Showing and recording are then left to ShadowActivity.
 */
package dalvitor.scary.movie.maker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Shows a dialog as Android does: built once through onCreateDialog(int, Bundle) and prepared
 * through onPrepareDialog(int, Dialog, Bundle) on every show (ShadowActivity asks only
 * onCreateDialog(int), which the screens do not override, and prepares only new dialogs). It
 * shadows FragmentActivity, the lowest framework class of every screen: Robolectric keeps an
 * activity's shadow type from earlier tests in the same sandbox unless that class's shadow changes.
 */
@Implements(FragmentActivity.class)
public class ShowDialogShadow extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// The map is read by field name, so ReflectionHelpers throws at run time if ShadowActivity
		// has no field of that name.
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			// onCreateDialog(int, Bundle) is protected, so it is called reflectively; the lookup
			// is on Activity, but invocation dispatches virtually to the screen's override.
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			// A null from onCreateDialog caches nothing and shows nothing, and false is returned,
			// as Activity.showDialog does for an unknown id.
			if (dialog == null) {
				return false;
			}
			dialogs.put(id, dialog);
		}
		// Runs for cached dialogs too, so a dialog shown a second time is refreshed with the
		// current arguments.
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		// The dialog is already in the shared map, so ShadowActivity treats it as existing: it
		// neither creates nor prepares it again and only records and shows it.
		return super.showDialog(id, args);
	}
}
