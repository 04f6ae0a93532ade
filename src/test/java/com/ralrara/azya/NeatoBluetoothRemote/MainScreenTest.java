/*
 * Robolectric tests of the main screen, with the robot object attached through FtdiChip before
 * each launch so the app talks to it over USB. Each test acts on views, the menu or the sensor
 * shadow, then asserts on robot.commands, the text commands the robot received, or on robot fields
 * those commands set. Work posted to the main looper runs by idling it or through AppRun.await.
 */
package com.ralrara.azya.NeatoBluetoothRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

/** What the main screen does, with the robot on the USB link. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final NeatoRobot robot = new NeatoRobot();
	private ActivityController<NeatoBluetoothRemote> app;
	private NeatoBluetoothRemote activity;

	@Before
	public void start() {
		// Attached before launch so the app finds the USB device at start-up.
		FtdiChip.attach(robot);
	}

	@After
	public void close() {
		app.pause().stop().destroy();
	}

	private void launch() {
		app = AppRun.launch();
		activity = app.get();
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/**
	 * Idling 100 ms lets the work a tab change posts, such as entering test mode or asking for the
	 * schedule, run before the asserts.
	 */
	private void selectTab(int index) {
		((TabHost) view(android.R.id.tabhost)).setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Single-pointer events in the knob's own coordinates, stamped with the current uptime.
	 */
	private void touch(MultiAxis knob, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		knob.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void launchShowsTheMainScreenWithoutTestMode() throws Exception {
		launch();
		// This title marks a USB link, unlike the "connected to" titles of Bluetooth.
		assertEquals("Neato Robotics USB", text(R.id.textViewState));
		assertEquals(3, ((TabHost) view(android.R.id.tabhost)).getTabWidget().getTabCount());
		assertEquals(View.GONE, view(R.id.listCommandLog).getVisibility());
		AppRun.await(() -> text(R.id.textViewBattery).equals("80%"));
		assertEquals("[GetCharger]", robot.commands.toString());

		// Relaunched after turning the log on, to show the preference is read at start-up.
		app.pause().stop().destroy();
		activity.getSharedPreferences(NeatoBluetoothRemote.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(NeatoBluetoothRemote.APP_PREFERENCES_SHOW_COMMAND_LOG, true).commit();
		launch();
		assertEquals(View.VISIBLE, view(R.id.listCommandLog).getVisibility());
	}

	@Test
	public void startButtonCleans() {
		launch();
		view(R.id.button1).performClick();
		// robot.cleaning shows the robot got the command this button sends.
		assertTrue(robot.cleaning);
	}

	@Test
	public void manualTabDrivesTheRobot() {
		launch();
		selectTab(1);
		// The manual tab is index 1; selecting it puts the robot in test mode.
		assertTrue(robot.testMode);
		MultiAxis knob = view(R.id.multiAxis);
		float x = knob.getWidth() / 2f, y = knob.getHeight() / 2f;
		touch(knob, MotionEvent.ACTION_DOWN, x, y);
		// Far outside the ring: held to it, at full speed
		touch(knob, MotionEvent.ACTION_MOVE, x + 1000, y);
		assertEquals("SetMotor 5000 5000 200", robot.commands.get(robot.commands.size() - 1));
		// Within 200 ms of the last one nothing is sent
		touch(knob, MotionEvent.ACTION_MOVE, x + 10, y);
		// Speed is still 200, so the small move sent nothing.
		assertEquals(200, robot.speed);
		touch(knob, MotionEvent.ACTION_UP, x + 10, y);
		// Releasing sends this command and puts the knob back at its centre x.
		assertEquals("SetMotor 1 0 1", robot.commands.get(robot.commands.size() - 1));
		assertEquals(x, knob.x, 0);

		ToggleButton vacuum = view(R.id.toggleBtnVacuum), brush = view(R.id.toggleBtnBrush);
		// One press each turns the vacuum on and the brush to 1000 rpm; second presses turn both
		// off.
		vacuum.performClick();
		brush.performClick();
		assertTrue(robot.vacuum);
		assertEquals(1000, robot.brushRpm);
		vacuum.performClick();
		brush.performClick();
		assertFalse(robot.vacuum);
		assertEquals(0, robot.brushRpm);

		selectTab(0);
		assertFalse(robot.testMode);
	}

	@Test
	public void accelerometerSteersTheKnob() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registered before launch, so the knob can find an accelerometer when the toggle is
		// pressed.
		shadowOf(sensors).addSensor(accel);
		launch();
		selectTab(1);
		MultiAxis knob = view(R.id.multiAxis);
		((ToggleButton) view(R.id.toggleBtnAccel)).performClick();
		assertTrue(shadowOf(sensors).hasListener(knob));

		// Tilted left and towards the user: the knob goes down and left onto the ring
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {15, 15, 0}).build());
		// The same speed 200 as the far push in the touch test.
		assertEquals("SetMotor 0 -5000 200", robot.commands.get(robot.commands.size() - 1));

		((ToggleButton) view(R.id.toggleBtnAccel)).performClick();
		assertFalse(shadowOf(sensors).hasListener(knob));
		// Turning the toggle off unregisters the knob and sends the same command as a touch
		// release.
		assertEquals("SetMotor 1 0 1", robot.commands.get(robot.commands.size() - 1));
	}

	@Test
	public void scheduleTabShowsAndSetsTheRobotsSchedule() throws Exception {
		// Day 1 is set to 09:30 with the House flag, shown in the row whose time view is
		// textViewTime1.
		robot.scheduleHour[1] = 9;
		robot.scheduleMinute[1] = 30;
		robot.scheduleHouse[1] = true;
		launch();
		selectTab(2);
		// Opening the schedule tab asks for the schedule; the rows appear only once the reply is
		// parsed.
		assertEquals("GetSchedule", robot.commands.get(robot.commands.size() - 1));
		AppRun.await(() -> view(R.id.linearLayoutSchedule).getVisibility() == View.VISIBLE);
		assertTrue(((CheckBox) view(R.id.checkEnabledSchedule)).isChecked());
		assertEquals("09:30", text(R.id.textViewTime1));
		assertTrue(((CheckBox) view(R.id.checkBoxEnabled1)).isChecked());
		assertFalse(((CheckBox) view(R.id.checkBoxEnabled2)).isChecked());

		view(R.id.checkBoxEnabled2).performClick();
		assertTrue(robot.commands.contains("SetSchedule 2 0 0 House"));
		assertTrue(robot.scheduleHouse[2]);

		view(R.id.textViewTime3).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Times are picked on a 24-hour clock; after OK the day is sent and the schedule is asked
		// for again.
		assertTrue(shadowOf(picker).getIs24HourView());
		picker.updateTime(17, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(robot.commands.contains("SetSchedule 3 17 5 None"));
		assertEquals("GetSchedule", robot.commands.get(robot.commands.size() - 1));
		AppRun.await(() -> text(R.id.textViewTime3).equals("17:05"));

		view(R.id.checkEnabledSchedule).performClick();
		// Turning the whole schedule off sends this, with two spaces as the app writes it.
		assertEquals("SetSchedule  OFF", robot.commands.get(robot.commands.size() - 1));
		assertFalse(robot.scheduleEnabled);
	}

	@Test
	public void scheduleReplyTooShortLeavesTheScheduleHidden() throws Exception {
		launch();
		selectTab(2);
		AppRun.await(() -> view(R.id.linearLayoutSchedule).getVisibility() == View.VISIBLE);
		// A reply with only two day lines is too short, so drawing it hides the schedule.
		NeatoBluetoothRemote.mSchedule.parse("Schedule is Enabled\r\nSun 00:00 H\r\nMon 00:00 H\r\n");
		NeatoBluetoothRemote.mSchedule.draw();
		assertEquals(View.INVISIBLE, view(R.id.linearLayoutSchedule).getVisibility());
	}

	@Test
	public void batteryShowsTheChargeEveryMinute() throws Exception {
		robot.fuelPercent = 55;
		robot.charging = true;
		launch();
		AppRun.await(() -> text(R.id.textViewBattery).equals("55%"));
		ImageView icon = view(R.id.imageViewBattery);
		// While charging, the icon is the battery_connection drawable.
		assertEquals(R.drawable.battery_connection, shadowOf(icon.getDrawable()).getCreatedFromResId());

		robot.charging = false;
		// A minute later a second GetCharger has gone out, and the plain battery icon follows the
		// not-charging reply.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, robot.commands.stream().filter("GetCharger"::equals).count());
		AppRun.await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.battery);

		// A reply that can't be read
		NeatoBluetoothRemote.mBattery.parse("FuelPercent,full\r\n");
		NeatoBluetoothRemote.mBattery.draw();
		// A non-numeric FuelPercent shows no number, leaving only the "%" sign.
		assertEquals("%", text(R.id.textViewBattery));
	}

	@Test
	public void menuSettingsFlipTakeEffectAndAreSaved() {
		launch();
		Menu menu = AppRun.menu(activity);
		// Auto-connect starts off; each menu pick flips an item and acts on it at once.
		assertFalse(menu.findItem(R.id.BT_auto_connect).isChecked());
		AppRun.select(activity, menu, R.id.BT_auto_connect);
		AppRun.select(activity, menu, R.id.show_log_commands);
		assertTrue(menu.findItem(R.id.show_log_commands).isChecked());
		assertEquals(View.VISIBLE, view(R.id.listCommandLog).getVisibility());

		app.pause().stop().destroy();
		// After relaunch both flags are read back from the saved preferences.
		launch();
		menu = AppRun.menu(activity);
		assertTrue(menu.findItem(R.id.BT_auto_connect).isChecked());
		assertEquals(View.VISIBLE, view(R.id.listCommandLog).getVisibility());
		AppRun.select(activity, menu, R.id.show_log_commands);
		assertEquals(View.GONE, view(R.id.listCommandLog).getVisibility());

		AppRun.select(activity, menu, R.id.program_exit);
		assertTrue(activity.isFinishing());
	}
}
