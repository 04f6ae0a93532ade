package com.ralrara.azya.NeatoBluetoothRemote;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

/**
 * USB serial driver for FTDI chips and CDC ACM devices, through Android's USB host API.
 */
public class FTDriver {
	private static final String TAG = "FTDriver";

	private static final int FTDI_VID = 0x0403;
	// FTDI vendor requests
	private static final int FTDI_SIO_RESET = 0;
	private static final int FTDI_SIO_SET_BAUD_RATE = 3;
	/**
	 * Base clock in Hz that the baud divisor divides.
	 */
	private static final int FTDI_BASE_CLOCK = 3000000;
	// Sub-integer divisor codes for 0/8 .. 7/8
	private static final int[] FTDI_FRACTION_CODE = {0, 3, 2, 4, 1, 5, 6, 7};
	// Each FTDI IN packet starts with two modem status bytes
	private static final int FTDI_STATUS_BYTES = 2;
	// CDC class request
	private static final int CDC_SET_LINE_CODING = 0x20;

	/**
	 * The short read timeout makes read return 0 quickly when the device sends nothing.
	 * WRITE_TIMEOUT also bounds the control transfers.
	 */
	private static final int READ_TIMEOUT = 100;
	private static final int WRITE_TIMEOUT = 1000;

	private final UsbManager mManager;
	private UsbDevice mDevice;
	private UsbDeviceConnection mConnection;
	private UsbInterface mInterface;
	private UsbEndpoint mEndpointIn;
	private UsbEndpoint mEndpointOut;
	private FTDICHIPTYPE mChipType = FTDICHIPTYPE.NONE;
	/**
	 * Reallocated whenever the caller's buffer length changes.
	 */
	private byte[] mReadBuffer = new byte[0];

	public FTDriver(UsbManager manager) {
		mManager = manager;
	}

	/** Opens the attached serial device at the given baud rate; false when none could be opened. */
	public boolean begin(int baudrate) {
		// Any open device is released first, so calling begin twice does not leave an interface
		// claimed.
		end();
		// A device recorded by usbAttached is preferred. Otherwise the first listed device with a
		// data interface is used.
		UsbDevice device = mDevice;
		if (device == null) {
			for (UsbDevice d : mManager.getDeviceList().values()) {
				if (findDataInterface(d) != null) {
					device = d;
					break;
				}
			}
		}
		// Without permission this returns false. No permission is requested here.
		if (device == null || !mManager.hasPermission(device)) return false;

		UsbInterface intf = findDataInterface(device);
		UsbDeviceConnection connection = intf == null ? null : mManager.openDevice(device);
		if (connection == null) return false;
		// Passing true lets the claim disconnect a kernel driver that holds the interface.
		if (!connection.claimInterface(intf, true)) {
			connection.close();
			return false;
		}
		mDevice = device;
		mConnection = connection;
		mInterface = intf;
		// The last bulk IN and the last bulk OUT endpoints win. If none exist, the endpoint fields
		// stay null.
		for (int i = 0; i < intf.getEndpointCount(); i++) {
			UsbEndpoint ep = intf.getEndpoint(i);
			if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
			if (ep.getDirection() == UsbConstants.USB_DIR_IN) mEndpointIn = ep;
			else mEndpointOut = ep;
		}

		if (device.getVendorId() == FTDI_VID) {
			mChipType = ftdiChipType(device);
			connection.controlTransfer(0x40, FTDI_SIO_RESET, 0, 0, null, 0, WRITE_TIMEOUT);
			int divisor = ftdiBaudDivisor(baudrate);
			// The low 16 bits go in wValue and bit 16 in wIndex. At 115200 baud the divisor is 26,
			// which fits in wValue alone.
			connection.controlTransfer(0x40, FTDI_SIO_SET_BAUD_RATE, divisor & 0xFFFF, divisor >> 16, null, 0, WRITE_TIMEOUT);
		} else {
			mChipType = FTDICHIPTYPE.CDC;
			// Line coding: baud rate (little endian), 1 stop bit, no parity, 8 data bits
			byte[] lineCoding = {(byte) baudrate, (byte) (baudrate >> 8), (byte) (baudrate >> 16), (byte) (baudrate >> 24), 0, 0, 8};
			connection.controlTransfer(0x21, CDC_SET_LINE_CODING, 0, 0, lineCoding, lineCoding.length, WRITE_TIMEOUT);
		}
		Log.d(TAG, "opened " + device.getDeviceName() + " as " + mChipType + " at " + baudrate);
		return true;
	}

	public boolean isConnected() {
		return mConnection != null;
	}

	public int write(byte[] buf, int length) {
		UsbDeviceConnection connection = mConnection;
		if (connection == null) return -1;
		return connection.bulkTransfer(mEndpointOut, buf, length, WRITE_TIMEOUT);
	}

	/** Waits a short time for data; returns the count of data bytes put in buf, 0 when none came. */
	public int read(byte[] buf) {
		UsbDeviceConnection connection = mConnection;
		UsbEndpoint in = mEndpointIn;
		if (connection == null) return 0;
		if (mReadBuffer.length != buf.length) mReadBuffer = new byte[buf.length];
		// One transfer can carry several packets, and each packet starts with its own status
		// bytes.
		int n = connection.bulkTransfer(in, mReadBuffer, mReadBuffer.length, READ_TIMEOUT);
		if (n <= 0) return 0;
		if (mChipType == FTDICHIPTYPE.CDC) {
			System.arraycopy(mReadBuffer, 0, buf, 0, n);
			return n;
		}
		// Drop the status bytes at the start of every packet
		int packetSize = in.getMaxPacketSize();
		int len = 0;
		// With 64-byte packets and n = 130: 62 + 62 data bytes, and the last 2-byte packet holds
		// only status, so it is skipped. The result is 124.
		for (int p = 0; p < n; p += packetSize) {
			int count = Math.min(packetSize, n - p) - FTDI_STATUS_BYTES;
			if (count <= 0) continue;
			System.arraycopy(mReadBuffer, p + FTDI_STATUS_BYTES, buf, len, count);
			len += count;
		}
		return len;
	}

	/**
	 * mDevice is kept, so the next begin reopens the same device.
	 */
	public void end() {
		if (mConnection != null) {
			mConnection.releaseInterface(mInterface);
			mConnection.close();
		}
		mConnection = null;
		mInterface = null;
		mEndpointIn = null;
		mEndpointOut = null;
		mChipType = FTDICHIPTYPE.NONE;
	}

	public void usbAttached(Intent intent) {
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		// A newly attached device is recorded only while nothing is open.
		if (mConnection == null && device != null && findDataInterface(device) != null) mDevice = device;
	}

	public void usbDetached(Intent intent) {
		UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		// A detach of any other device is ignored.
		if (device != null && device.equals(mDevice)) {
			end();
			mDevice = null;
		}
	}

	/** The interface with the bulk data endpoints: an FTDI chip's first, or a CDC data interface. */
	private static UsbInterface findDataInterface(UsbDevice device) {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			// For the FTDI vendor id, the first interface is taken whatever its class.
			if (device.getVendorId() == FTDI_VID || intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) return intf;
		}
		return null;
	}

	/** The chip type from bcdDevice, which Android gives as a version such as "6.00". */
	private static FTDICHIPTYPE ftdiChipType(UsbDevice device) {
		// A major part that is not a number makes parseInt throw NumberFormatException.
		switch (Integer.parseInt(device.getVersion().split("\\.")[0])) {
		case 5: return FTDICHIPTYPE.FT2232C;
		case 7: return FTDICHIPTYPE.FT2232HL;
		case 8: return FTDICHIPTYPE.FT4232HL;
		case 9: return FTDICHIPTYPE.FT232H;
		case 10: return FTDICHIPTYPE.FT230X;
		// Unlisted majors, 6 among them, are treated as FT232RL.
		default: return FTDICHIPTYPE.FT232RL;
		}
	}

	/**
	 * The FTDI baud rate divisor of the 3 MHz clock, in eighths: the integer part in bits 0-13,
	 * the fraction code in bits 14-16 (bit 16 goes in wIndex).
	 */
	static int ftdiBaudDivisor(int baudrate) {
		// The result is rounded to the nearest eighth. At 9600 baud: (24000000 + 4800) / 9600 =
		// 2500 eighths = 312 + 4/8, giving 312 | FTDI_FRACTION_CODE[4] << 14. A baud rate of 0
		// throws ArithmeticException.
		int eighths = (FTDI_BASE_CLOCK * 8 + baudrate / 2) / baudrate;
		int divisor = (eighths >> 3) | (FTDI_FRACTION_CODE[eighths & 7] << 14);
		// Divisors 1 and 1.5 have codes of their own
		if (divisor == 1) return 0;
		if (divisor == (1 | (FTDI_FRACTION_CODE[4] << 14))) return 1;
		return divisor;
	}
}
