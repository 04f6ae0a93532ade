package com.ralrara.azya.NeatoBluetoothRemote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

/** The robot on an FTDI USB serial cable. */
@RunWith(RobolectricTestRunner.class)
public class UsbTest {
	/**
	 * Its default fuelPercent of 80 is why the battery view is awaited as "80%".
	 */
	private final NeatoRobot robot = new NeatoRobot();
	private ActivityController<NeatoBluetoothRemote> app;

	@After
	public void close() {
		// Destroying the activity must reach FtdiChip.close, which clears open.
		app.pause().stop().destroy();
		assertFalse(FtdiChip.open);
	}

	private String text(int id) {
		return ((TextView) app.get().findViewById(id)).getText().toString();
	}

	private void usb(String action, UsbDevice device) {
		app.get().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
		// Receivers run on the main looper, so idling it handles the attach or detach before the
		// next assertion.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void robotAttachedAtLaunchAnswersOverUsb() throws Exception {
		UsbDevice device = FtdiChip.attach(robot);
		app = AppRun.launch();
		assertEquals("Neato Robotics USB", text(R.id.textViewState));
		assertEquals("GetCharger\r", robot.heard.toString());
		AppRun.await(() -> text(R.id.textViewBattery).equals("80%"));
		assertEquals("Tx(USB):  GetCharger\r", NeatoBluetoothRemote.mConversationArrayAdapter.getItem(0));
		assertTrue(NeatoBluetoothRemote.mConversationArrayAdapter.getItem(1).startsWith("Rx(USB):  Label,Value\r\n"));

		// After detach the chip is closed, so a click on button1 must put no "Clean" on the serial
		// line.
		usb(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
		assertFalse(FtdiChip.open);
		app.get().findViewById(R.id.button1).performClick();
		assertFalse(robot.heard.toString().contains("Clean"));
	}

	@Test
	public void robotAttachedLaterAnswersOverUsb() throws Exception {
		app = AppRun.launch();
		assertFalse(FtdiChip.open);
		usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, FtdiChip.attach(robot));
		assertEquals("Neato Robotics USB", text(R.id.textViewState));
		AppRun.await(() -> text(R.id.textViewBattery).equals("80%"));
		assertTrue(robot.commands.contains("GetCharger"));
	}

	@Test
	public void repliesReadBeforeTheScreenRunsAreEachParsed() throws Exception {
		FtdiChip.attach(robot);
		app = AppRun.launch();
		AppRun.await(() -> text(R.id.textViewBattery).equals("80%"));
		// A new value makes the next GetCharger reply distinguishable from the first.
		robot.fuelPercent = 55;
		// Both replies are read before the main looper runs
		NeatoBluetoothRemote.sendMessage("GetCharger");
		Thread.sleep(300);
		NeatoBluetoothRemote.sendMessage("GetSchedule");
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		// "55%" shows that the GetCharger reply was parsed even though the GetSchedule reply was
		// read just after it.
		assertEquals("55%", text(R.id.textViewBattery));
	}

	@Test
	public void baudRateIs115200() {
		FtdiChip.attach(robot);
		// A divisor of 26 would give 3000000 * 8 / 208 = 115384 in FtdiChip, inside the 576
		// allowed.
		app = AppRun.launch();
		// The nearest rate that the chip's divisor gives
		assertEquals(115200, FtdiChip.baudRate, 115200 * 0.005);
	}

	@Test
	public void statusBytesOfEveryPacketAreDropped() throws Exception {
		FtdiChip.attach(robot);
		app = AppRun.launch();
		NeatoBluetoothRemote.sendMessage("GetSchedule");
		String reply = "Schedule is Enabled\r\nSun 00:00 - None -\r\nMon 00:00 - None -\r\nTue 00:00 - None -\r\n"
				+ "Wed 00:00 - None -\r\nThu 00:00 - None -\r\nFri 00:00 - None -\r\nSat 00:00 - None -\r\n";
		// The 161-character reply arrives as 62 + 62 + 37 data bytes, each packet led by two
		// status bytes.
		AppRun.await(() -> NeatoBluetoothRemote.mConversationArrayAdapter.getPosition("Rx(USB):  " + reply) >= 0);
	}
}
