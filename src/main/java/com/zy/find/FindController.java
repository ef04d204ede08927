/*
 * Turns each device request (connect, disconnect, remove, battery refresh, characteristic read or
 * write, ring start/stop, connection priority, scan start/stop) into an Intent whose action is one
 * of the FindUtils REQUEST_ strings. Each Intent is sent through LocalBroadcastManager, so it
 * reaches only receivers registered in the same process. No state is kept between calls. A
 * receiver must read back the exact extra keys used here: "address", "version", "service_uuid",
 * "chari_uuid", "value" and "leve".
 */
package com.zy.find;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.UUID;

public class FindController
{

	/**
	 * This overload sends no "version" extra, so a receiver reading it gets whatever default it
	 * supplies.
	 */
	public static void connectManko(Context context, String address) {
		Intent intent = new Intent(FindUtils.REQUEST_MANKO_CONNECT);
		intent.putExtra("address", address);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void connectManko(Context context, String address, int version) {
		Intent intent = new Intent(FindUtils.REQUEST_MANKO_CONNECT);
		intent.putExtra("address", address);
		intent.putExtra("version", version);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}


	public static void disconnectManko(Context context, String address) {
		Intent intent = new Intent(FindUtils.REQUEST_MANKO_CLOSE);
		intent.putExtra("address", address);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void removeManko(Context context, String address) {
		Intent intent = new Intent(FindUtils.REQUEST_MANKO_REMOVE);
		intent.putExtra("address", address);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void refreshMankoBattery(Context context) {
		Intent intent = new Intent(FindUtils.REQUEST_MANKO_BATTERY);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * The UUIDs travel as Serializable extras, so a receiver must fetch them with
	 * getSerializableExtra and cast them to UUID.
	 */
	public static void readMankoValue(Context context, String address, UUID service_uuid, UUID chari_uuid) {
		Intent intent = new Intent(FindUtils.REQUEST_MANKO_READ);
		intent.putExtra("address", address);
		intent.putExtra("service_uuid", service_uuid);
		intent.putExtra("chari_uuid", chari_uuid);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void writeMankoValue(Context context, String address, UUID service_uuid, UUID chari_uuid, byte[] value) {
		Intent intent = new Intent(FindUtils.REQUEST_MANKO_WRITE);
		intent.putExtra("address", address);
		intent.putExtra("service_uuid", service_uuid);
		intent.putExtra("chari_uuid", chari_uuid);
		intent.putExtra("value", value);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Ring control reuses the write request with the fixed Send_ service and characteristic.
	 * start=true writes CMD_START_RING and false writes CMD_STOP_RING.
	 */
	public static void startMankoRing(Context context, String address, boolean start) {
		Intent intent = new Intent(FindUtils.REQUEST_MANKO_WRITE);
		intent.putExtra("address", address);
		intent.putExtra("service_uuid", FindUtils.Send_service_UUID);
		intent.putExtra("chari_uuid", FindUtils.Send_Event_UUID);
		intent.putExtra("value", start ? FindUtils.CMD_START_RING : FindUtils.CMD_STOP_RING);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void setConnectionPriorty(Context context, String address, int level) {
		Intent intent = new Intent(FindUtils.REQUEST_CONNECTION_PRIORITY);
		intent.putExtra("address", address);
		// The level is stored under the key "leve", and a receiver must use that exact key.
		intent.putExtra("leve", level);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Both scan requests carry no extras; the action string alone is the command.
	 */
	public static void startScanLe(Context context) {
		Intent intent = new Intent(FindUtils.REQUEST_SCAN_START);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void stopScanLe(Context context) {
		Intent intent = new Intent(FindUtils.REQUEST_SCAN_STOP);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
