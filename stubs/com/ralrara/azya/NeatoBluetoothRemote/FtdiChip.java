package com.ralrara.azya.NeatoBluetoothRemote;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

/**
 * Stand-in for an FTDI FT232R USB serial chip, a device, with the robot stand-in on its serial
 * side. It is a Robolectric shadow of UsbDeviceConnection (registered in robolectric.properties)
 * together with the UsbDevice that attach() adds to the USB manager with permission. OUT transfers
 * go to the robot; each IN packet holds the two modem status bytes, then what the robot has said;
 * the baud rate control request sets the rate that the chip reports.
 */
@Implements(UsbDeviceConnection.class)
public class FtdiChip {
	private static final int MAX_PACKET = 64;
	private static final byte[] STATUS = {0x01, 0x60};
	// The divisor's fraction code back to eighths
	private static final int[] EIGHTHS = {0, 4, 2, 1, 3, 5, 6, 7};

	private static NeatoRobot sRobot;
	private static final StringBuilder sToHost = new StringBuilder();
	/** The rate set by the host, and whether an interface is claimed. */
	public static volatile int baudRate;
	public static volatile boolean open;

	/** Plugs the chip in, with the robot on its serial side. */
	public static UsbDevice attach(NeatoRobot robot) {
		sRobot = robot;
		UsbInterface intf = new UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF);
		intf.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET, 0)});
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 45);
		config.setInterfaces(new Parcelable[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI",
				"FT232R USB UART", "6.00", new UsbConfiguration[] {config}, "A1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	@Resetter
	public static void reset() {
		sRobot = null;
		synchronized (sToHost) {
			sToHost.setLength(0);
		}
		baudRate = 0;
		open = false;
	}

	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		open = true;
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	@Implementation
	protected void close() {
		open = false;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
			int length, int timeout) {
		// Only the set-baud-rate request is acted on. Any other control request is ignored and
		// reported done in full, unlike an FT232R, which carries out its reset, flow-control and
		// line-setting requests.
		if (requestType == 0x40 && request == 3) {
			int divisor = value | (index & 1) << 16;
			int eighths = (divisor & 0x3FFF) * 8 + EIGHTHS[divisor >> 14];
			baudRate = divisor == 0 ? 3000000 : divisor == 1 ? 2000000 : 3000000 * 8 / eighths;
		}
		return length;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout)
			throws InterruptedException {
		if (!open) return -1;
		synchronized (sToHost) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				sToHost.append(sRobot.receive(new String(buffer, offset, length, StandardCharsets.ISO_8859_1)));
				sToHost.notifyAll();
				return length;
			}
			if (sToHost.length() == 0) sToHost.wait(timeout);
			// Packets of status bytes and up to MAX_PACKET - 2 bytes of data, while both are left
			int n = 0;
			do {
				buffer[offset + n++] = STATUS[0];
				buffer[offset + n++] = STATUS[1];
				int count = Math.min(sToHost.length(), Math.min(MAX_PACKET - 2, length - n));
				for (int i = 0; i < count; i++) buffer[offset + n++] = (byte) sToHost.charAt(i);
				sToHost.delete(0, count);
			} while (sToHost.length() > 0 && length - n > 2);
			return n;
		}
	}
}
