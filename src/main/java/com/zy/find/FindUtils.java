/*
 * Holds the shared constants: GATT service and characteristic UUIDs, the ACTION_ and REQUEST_
 * broadcast action names, and the one-byte ring commands that FindController writes.
 * getMankoAddress takes a scanned string, pulls out the 12-character segment between its last "?"
 * and last "&", and passes it to getBluetoothAddress. That method inserts a colon after every two
 * characters to form the colon-separated address used as the device key elsewhere.
 */
package com.zy.find;

import android.text.TextUtils;

import java.util.UUID;

public class FindUtils
{

	/**
	 * The battery UUIDs are the standard 16-bit IDs 0x180F (Battery Service) and 0x2A19 (Battery
	 * Level), expanded with the Bluetooth base UUID.
	 */
	public static final UUID Battery_Service_UUID = UUID
			.fromString("0000180F-0000-1000-8000-00805f9b34fb");

	public static final UUID Battery_Level_UUID = UUID
			.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	public static final UUID Custom_service_UUID = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

	public static final UUID Custom_EVENT_UUID = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

	/**
	 * The Send_ UUIDs are the standard Immediate Alert service 0x1802 and Alert Level
	 * characteristic 0x2A06. FindController.startMankoRing writes the ring commands to them.
	 */
	public static final UUID Send_service_UUID = UUID
			.fromString("00001802-0000-1000-8000-00805f9b34fb");

	public static final UUID Send_Event_UUID = UUID
			.fromString("00002a06-0000-1000-8000-00805f9b34fb");
	/**
	 * ACTION_ strings name result broadcasts. They are a separate set from the REQUEST_ strings
	 * that FindController sends.
	 */
	public static final String ACTION_SCAN_START = "com.tomoon.manko.ACTION_SCAN_START";
	public static final String ACTION_SCAN_START_FAIL = "com.tomoon.manko.ACTION_SCAN_START_FAIL";
	public static final String ACTION_SCAN_OVER = "com.tomoon.manko.ACTION_SCAN_OVER";
	public static final String ACTION_SCANED_MANKOU = "com.tomoon.manko.ACTION_SCANED_MANKOU";
	public static final String ACTION_MANKO_CONNECTED = "com.tomoon.manko.ACTION_MANKO_CONNECTED";
	public static final String ACTION_MANKO_DISCONNECT = "com.tomoon.manko.ACTION_MANKO_DISCONNECT";
	public static final String ACTION_MANKO_BATTERY = "com.tomoon.manko.ACTION_MANKO_BATTERY";
	public static final String ACTION_MANKO_READ = "com.tomoon.manko.ACTION_MANKO_READ";
	public static final String ACTION_MANKO_WRITE = "com.tomoon.manko.ACTION_MANKO_WRITE";
	public static final String ACTION_MANKO_RSSI = "com.tomoon.manko.ACTION_MANKO_RSSI";
	public static final String ACTION_MANKO_DATA_CHANGE = "com.tomoon.manko.ACTION_MANKO_DATA_CHANGE";
	public static final String ACTION_MANKO_CONNECT_TIMEOUT = "com.tomoon.manko.ACTION_MANKO_CONNECT_TIMEOUT";
	public static final String ACTION_MANKO_CONNECT_FAIL = "com.tomoon.manko.ACTION_MANKO_CONNECT_FAIL";
	public static final String ACTION_MANKO_CONNECT_NOTFOUND = "com.tomoon.manko.ACTION_MANKO_CONNECT_NOTFOUND";


	/**
	 * REQUEST_ strings are the Intent actions FindController sends, and a receiver must register
	 * for these exact values.
	 */
	public static final String REQUEST_SCAN_START = "com.tomoon.manko.REQUEST_SCAN_START";
	public static final String REQUEST_SCAN_STOP = "com.tomoon.manko.REQUEST_SCAN_STOP";
	public static final String REQUEST_MANKO_CONNECT = "com.tomoon.manko.REQUEST_MANKO_CONNECT";
	public static final String REQUEST_MANKO_BATTERY = "com.tomoon.manko.REQUEST_MANKO_BATTERY";
	public static final String REQUEST_MANKO_READ = "com.tomoon.manko.REQUEST_MANKO_READ";
	public static final String REQUEST_MANKO_WRITE = "com.tomoon.manko.REQUEST_MANKO_WRITE";
	public static final String REQUEST_MANKO_CLOSE = "com.tomoon.manko.REQUEST_MANKO_CLOSE";
	public static final String REQUEST_MANKO_REMOVE = "com.tomoon.manko.REQUEST_MANKO_REMOVE";
	public static final String REQUEST_CONNECTION_PRIORITY = "com.tomoon.manko.REQUEST_CONNECTION_PRIORITY";


	/**
	 * These arrays are package-private, so only classes in com.zy.find can use them. Each is a
	 * single-byte payload.
	 */
	final static byte[] CMD_START_RING = new byte[]{(byte) 0x02};
	final static byte[] CMD_STOP_RING = new byte[]{(byte) 0x00};


	/**
	 * Worked example: for "x?AABBCCDDEEFF&y", start is 1 and end is 14, giving "AABBCCDDEEFF" (12
	 * characters) and the result "AA:BB:CC:DD:EE:FF". The method returns null when the input is
	 * empty, lacks "?" or "&", or the segment is not exactly 12 characters. It does not check that
	 * the characters are hex.
	 */
	public static String getMankoAddress(String codeStr) {
		if (!TextUtils.isEmpty(codeStr) && codeStr.contains("&") && codeStr.contains("?")) {
			int start = codeStr.lastIndexOf("?");//最后出现地方
			int end = codeStr.lastIndexOf("&");
			// Because both positions are last occurrences, "a?b&c?d" gives start 5 and end 3, and
			// the method returns null.
			if (start < end) {
				String address = codeStr.substring(start + 1, end);//?与&之间
				// The exact length check makes sure getBluetoothAddress can read indexes 0 through
				// 11.
				if (address.length() == 12) {
					return getBluetoothAddress(address);
				}
			}
		}
		return null;
	}

	/**
	 * Copies characters in pairs as given, with no case change or validation. Empty input returns
	 * "". Input shorter than 12 characters would throw ArrayIndexOutOfBoundsException, which the
	 * length check in getMankoAddress rules out.
	 */
	private static String getBluetoothAddress(String addr) {
		if (TextUtils.isEmpty(addr)) {
			return "";
		}

		char[] s = addr.toCharArray();
		StringBuilder sb = new StringBuilder();

		sb.append(s[0]).append(s[1]).append(':');
		sb.append(s[2]).append(s[3]).append(':');
		sb.append(s[4]).append(s[5]).append(':');
		sb.append(s[6]).append(s[7]).append(':');
		sb.append(s[8]).append(s[9]).append(':');
		sb.append(s[10]).append(s[11]);

		return sb.toString();
	}

	/**
	 * Returns the position of c in the uppercase hex digits, so 'A' gives 10. Lowercase or non-hex
	 * characters give -1.
	 */
	private static byte toByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
}
