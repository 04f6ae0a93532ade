/*
 * Robolectric tests of the Bluetooth path, with the shadow adapter reporting one bonded device
 * named "Neato" and the robot object linked to that device before each test. They drive the app
 * through its menu, its saved preferences and DeviceListActivity, then wait with AppRun.await,
 * since the link threads report only through Handler messages to the main looper. Teardown
 * destroys the app, when one was launched, and hangs up the robot.
 */
package com.ralrara.azya.NeatoBluetoothRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** Connecting to the robot over Bluetooth, and the command log of that link. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final NeatoRobot robot = new NeatoRobot();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * The same preferences file the app reads at launch, so edits here steer its start-up.
	 */
	private final SharedPreferences settings = RuntimeEnvironment.getApplication()
			.getSharedPreferences(NeatoBluetoothRemote.APP_PREFERENCES, Context.MODE_PRIVATE);
	private BluetoothDevice device;
	private ActivityController<NeatoBluetoothRemote> app;

	@Before
	public void pairRobot() throws Exception {
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Neato");
		// The bonded set makes this device the single paired row in DeviceListActivity.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		shadowOf(adapter).setEnabled(true);
		robot.linkBluetooth(device);
	}

	@After
	public void close() throws Exception {
		// app stays null in deviceListScansForDevices, which launches no main activity.
		if (app != null) app.pause().stop().destroy();
		robot.hangUp();
	}

	private String title() {
		return ((TextView) app.get().findViewById(R.id.textViewState)).getText().toString();
	}

	private String log() {
		ListAdapter log = ((ListView) app.get().findViewById(R.id.listCommandLog)).getAdapter();
		StringBuilder lines = new StringBuilder();
		// Rows are joined with '|' so one string shows their order, such as "Tx:
		// GetCharger\r\n|Rx:  ...".
		for (int i = 0; i < log.getCount(); i++) lines.append(log.getItem(i)).append('|');
		return lines.toString();
	}

	private void connectFromMenu() {
		AppRun.select(app.get(), AppRun.menu(app.get()), R.id.connect_scan);
	}

	private void autoConnect(boolean on) {
		// commit() writes synchronously, so both values are in place before the app launches.
		settings.edit().putBoolean(NeatoBluetoothRemote.APP_PREFERENCES_BT_AUTO_CONNECT, on)
				.putString(NeatoBluetoothRemote.APP_PREFERENCES_DEVICE_ADDRESS, ADDRESS).commit();
	}

	@Test
	public void connectFromTheMenu() throws Exception {
		// With the adapter off, the first menu pick asks to enable Bluetooth instead of opening
		// the device list.
		shadowOf(adapter).setEnabled(false);
		app = AppRun.launch();
		connectFromMenu();
		IntentForResult enable = shadowOf(app.get()).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		shadowOf(adapter).setEnabled(true);
		// Once the adapter is enabled and the request answered OK, the next pick opens
		// DeviceListActivity.
		shadowOf(app.get()).receiveResult(enable.intent, Activity.RESULT_OK, null);

		connectFromMenu();
		IntentForResult pick = shadowOf(app.get()).getNextStartedActivityForResult();
		// The list is built from the intent the app started, and its result is fed back to the app
		// by hand.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick.intent).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals("Neato\n" + ADDRESS, paired.getAdapter().getItem(0));
		shadowOf(paired).performItemClick(0);
		assertTrue(list.isFinishing());
		shadowOf(app.get()).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		// Set from the link's Handler messages, so it is awaited rather than checked at once.
		AppRun.await(() -> title().equals("connected to Neato"));
		assertEquals("Connected to Neato", ShadowToast.getTextOfLatestToast());
		// The picked device's address is saved under the same key the auto-connect tests fill in.
		assertEquals(ADDRESS, settings.getString(NeatoBluetoothRemote.APP_PREFERENCES_DEVICE_ADDRESS, null));
		// The battery reading arrives over the new link after the connect.
		AppRun.await(() -> ((TextView) app.get().findViewById(R.id.textViewBattery)).getText().toString().equals("80%"));
	}

	@Test
	public void deviceListScansForDevices() {
		// With no bonded devices the paired list holds only the none_paired placeholder, and
		// tapping it leaves the result cancelled.
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices), found = list.findViewById(R.id.new_devices);
		assertEquals(list.getString(R.string.none_paired), paired.getAdapter().getItem(0));
		shadowOf(paired).performItemClick(0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		assertEquals(list.getString(R.string.scanning), list.getTitle());
		// The scan's events are sent as broadcasts by hand; the receiver runs when the main looper
		// is idled.
		Intent foundIntent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		list.sendBroadcast(foundIntent);
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("Neato\n" + ADDRESS, found.getAdapter().getItem(0));
		assertEquals(list.getString(R.string.select_device), list.getTitle());

		shadowOf(found).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void autoConnectsAtStartAndLogsTheLink() throws Exception {
		// Auto-connect with a saved address dials at launch; the log then shows the first command
		// sent and the robot's reply.
		autoConnect(true);
		settings.edit().putBoolean(NeatoBluetoothRemote.APP_PREFERENCES_SHOW_COMMAND_LOG, true).commit();
		app = AppRun.launch();
		AppRun.await(() -> title().equals("connected to Neato"));
		AppRun.await(() -> log().contains("Rx:  "));
		assertTrue(robot.heard.toString().startsWith("GetCharger\r\n"));
		assertTrue(log(), log().startsWith("Tx:  GetCharger\r\n|Rx:  Label,Value\r\nFuelPercent,80"));
	}

	@Test
	public void autoConnectOffConnectsNothing() {
		autoConnect(false);
		app = AppRun.launch();
		// With auto-connect off, no BluetoothService is created at all.
		assertNull(NeatoBluetoothRemote.mBluetoothService);
		assertEquals(app.get().getString(R.string.title_not_connected), title());
	}

	@Test
	public void idleLinkListensOnResume() {
		settings.edit().putBoolean(NeatoBluetoothRemote.APP_PREFERENCES_BT_AUTO_CONNECT, true).commit();
		app = AppRun.launch();
		// No saved address: the link is set up idle, and the resume makes it listen
		assertEquals(BluetoothService.STATE_LISTEN, NeatoBluetoothRemote.mBluetoothService.getState());
		// After stop() leaves the state NONE, a pause and resume puts it back to LISTEN.
		NeatoBluetoothRemote.mBluetoothService.stop();
		app.pause().resume();
		assertEquals(BluetoothService.STATE_LISTEN, NeatoBluetoothRemote.mBluetoothService.getState());
	}

	@Test
	public void lostLinkListensAgain() throws Exception {
		autoConnect(true);
		app = AppRun.launch();
		AppRun.await(() -> title().equals("connected to Neato"));
		// Hanging up ends the ConnectedThread's read, which toasts and falls back to listening.
		robot.hangUp();
		AppRun.await(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(BluetoothService.STATE_LISTEN, NeatoBluetoothRemote.mBluetoothService.getState());
		assertEquals(app.get().getString(R.string.title_not_connected), title());
	}

	@Test
	public void failedConnectListensAgain() throws Exception {
		// A socket for the device is made with a random UUID and closed before launch; the test
		// then expects the app's dial to fail.
		device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		autoConnect(true);
		app = AppRun.launch();
		AppRun.await(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));
		// A failed dial also ends in LISTEN, through ConnectThread calling start().
		assertEquals(BluetoothService.STATE_LISTEN, NeatoBluetoothRemote.mBluetoothService.getState());
	}
}
