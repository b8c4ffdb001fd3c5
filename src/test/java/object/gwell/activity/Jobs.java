/*
 * Polling and lookup helpers for the job tests, reading Robolectric's record of the app's toasts,
 * dialogs and started activities.
 */
package object.gwell.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import object.gwell.global.FList;

/**
 * What the job tests share. The P2P link answers the screens' polling threads, so the tests run
 * the main looper until what they wait for has happened.
 */
class Jobs {
	// Each test starts with an empty contact list, as the app does.
	static void clearContacts() {
		// Clears the singleton's static field, so the next getInstance builds a new, empty FList.
		ReflectionHelpers.setStaticField(FList.class, "manager", null);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s. The condition is checked before the first
		// sleep, so a condition already met returns at once. Each round sleeps so that other
		// threads can progress, then runs the main looper's pending work, such as broadcasts.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("waited 10 s", i < 500);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// The next activity that the app starts.
	static Intent nextStarted() throws InterruptedException {
		// A one-element array, because the lambda can't assign a local. getNextStartedActivity
		// removes what it returns, so each call yields the next start.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return started[0];
	}

	static boolean toastIs(int resId) {
		// Compares with the latest toast only.
		return RuntimeEnvironment.getApplication().getString(resId).equals(ShadowToast.getTextOfLatestToast());
	}

	static MaterialDialog dialog() {
		return (MaterialDialog) ShadowDialog.getLatestDialog();
	}

	static boolean dialogSays(int resId) {
		return dialog() != null && dialog().isShowing() && RuntimeEnvironment.getApplication()
				.getString(resId).equals(dialog().getContentView().getText().toString());
	}

	static void clickPositive() {
		dialog().getActionButton(DialogAction.POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
