package com.ralrara.azya.NeatoBluetoothRemote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.PopupMenu;

/** Starts the app as the launcher does, and waits on what its threads hand to the main looper. */
class AppRun {
	static ActivityController<NeatoBluetoothRemote> launch() {
		// The service lives in a static field, which outlives one run of the app
		NeatoBluetoothRemote.mBluetoothService = null;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<NeatoBluetoothRemote> app = Robolectric.buildActivity(NeatoBluetoothRemote.class, intent).setup();
		// Idling runs the messages posted during setup before the controller is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/** The options menu as the window builds it. */
	static Menu menu(Activity activity) {
		// The PopupMenu only supplies an empty Menu. Its anchor view does not affect what gets
		// added.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.textViewState)).getMenu();
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Picks a menu item as the window does. */
	static void select(Activity activity, Menu menu, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Waits at most 500 rounds of 10 ms. The sleep lets the service threads run, and idleFor
		// runs what they posted to the main looper.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// The condition is checked once more, so one met in the final round still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}
}
