package com.ralrara.azya.NeatoBluetoothRemote;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Stand-in for the Neato robot vacuum, a device: it keeps its own state and answers the command
 * lines it hears in the robot's serial text protocol. It is reached over Robolectric's Bluetooth
 * socket (linkBluetooth) or through the FTDI chip stand-in (FtdiChip).
 */
public class NeatoRobot {
	private static final String[] DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public int fuelPercent = 80;
	public boolean charging = false;
	public boolean scheduleEnabled = true;
	public final int[] scheduleHour = new int[7];
	public final int[] scheduleMinute = new int[7];
	public final boolean[] scheduleHouse = new boolean[7];
	public boolean testMode, vacuum, cleaning;
	public int brushRpm, leftWheel, rightWheel, speed;

	/** All the serial input as it came, and each command line in it. */
	public final StringBuffer heard = new StringBuffer();
	public final List<String> commands = new CopyOnWriteArrayList<>();
	private final StringBuilder mLine = new StringBuilder();

	private Thread mBluetoothThread;
	private OutputStream mBluetoothOut;

	/** Takes serial input; returns the replies to the lines that it completes. */
	public synchronized String receive(String text) {
		heard.append(text);
		StringBuilder reply = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c != '\r' && c != '\n') {
				mLine.append(c);
			} else if (mLine.length() > 0) {
				reply.append(answer(mLine.toString().trim()));
				mLine.setLength(0);
			}
		}
		return reply.toString();
	}

	private String answer(String command) {
		commands.add(command);
		String[] w = command.toLowerCase().split("\\s+");
		try {
			switch (w[0]) {
			case "getcharger":
				return "Label,Value\r\nFuelPercent," + fuelPercent + "\r\nBatteryOverTemp,0\r\nChargingActive,"
						+ (charging ? 1 : 0) + "\r\nChargingEnabled,1\r\n";
			case "getschedule":
				StringBuilder s = new StringBuilder("Schedule is " + (scheduleEnabled ? "Enabled" : "Disabled") + "\r\n");
				for (int d = 0; d < 7; d++) {
					s.append(String.format("%s %02d:%02d %s\r\n", DAYS[d], scheduleHour[d], scheduleMinute[d],
							scheduleHouse[d] ? "H" : "- None -"));
				}
				return s.toString();
			case "setschedule":
				if (w.length == 2 && (w[1].equals("on") || w[1].equals("off"))) {
					scheduleEnabled = w[1].equals("on");
					return "";
				}
				int day = Integer.parseInt(w[1]);
				int hour = Integer.parseInt(w[2]);
				int minute = Integer.parseInt(w[3]);
				if (w.length == 5 && hour < 24 && minute < 60 && (w[4].equals("house") || w[4].equals("none"))) {
					scheduleHour[day] = hour;
					scheduleMinute[day] = minute;
					scheduleHouse[day] = w[4].equals("house");
					return "";
				}
				break;
			case "testmode":
				if (w[1].equals("on") || w[1].equals("off")) {
					testMode = w[1].equals("on");
					return "";
				}
				break;
			// SetMotor is obeyed here whether or not TestMode is on, unlike the Neato robot, which
			// takes it only in test mode.
			case "setmotor":
				if (w.length == 2 && (w[1].equals("vacuumon") || w[1].equals("vacuumoff"))) {
					vacuum = w[1].equals("vacuumon");
					return "";
				}
				if (w.length == 4 && w[1].equals("brush") && w[2].equals("rpm")) {
					brushRpm = Integer.parseInt(w[3]);
					return "";
				}
				if (w.length == 4) {
					leftWheel = Integer.parseInt(w[1]);
					rightWheel = Integer.parseInt(w[2]);
					speed = Integer.parseInt(w[3]);
					return "";
				}
				break;
			case "clean":
				cleaning = true;
				return "";
			}
		} catch (RuntimeException e) {
			// a missing or malformed argument
		}
		return "Unknown Cmd: '" + command + "'\r\n";
	}

	/**
	 * Links the robot to the device's RFCOMM socket: a thread of its own reads what the app writes
	 * and writes the replies back, staying alive while linked.
	 */
	public void linkBluetooth(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		final InputStream in = shadowOf(socket).getOutputStreamSink();
		final OutputStream out = shadowOf(socket).getInputStreamFeeder();
		mBluetoothOut = out;
		mBluetoothThread = new Thread("robot") {
			@Override
			public void run() {
				byte[] buf = new byte[1024];
				try {
					while (!isInterrupted()) {
						if (in.available() == 0) {
							Thread.sleep(5);
							continue;
						}
						String reply = receive(new String(buf, 0, in.read(buf)));
						if (!reply.isEmpty()) {
							out.write(reply.getBytes());
							out.flush();
						}
					}
				} catch (IOException | InterruptedException e) {
					// unlinked
				}
			}
		};
		mBluetoothThread.setDaemon(true);
		mBluetoothThread.start();
	}

	/** Drops the Bluetooth link from the robot's side. */
	public void hangUp() throws IOException {
		mBluetoothThread.interrupt();
		mBluetoothOut.close();
	}
}
