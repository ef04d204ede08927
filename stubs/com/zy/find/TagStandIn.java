/*
 * Stand-in for a BLE tag and the phone's Bluetooth stack, for tests and the example only. It plays
 * one tag (advertising as "MLE...") on Robolectric's Bluetooth shadows and behaves as a phone does:
 * scan results go to every active scan, each GATT callback runs later, in order, on the stand-in's
 * own thread, a write is refused on a link whose read or write still waits for its callback, and a
 * connection attempt succeeds only while the tag is in range.
 */
package com.zy.find;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class TagStandIn
{
	/** How long the stack takes to answer any GATT operation. */
	private static final long LATENCY_MS = 20;
	private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** The stack's single callback thread. */
	private static final ScheduledExecutorService STACK = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "ble-stack-stand-in");
		t.setDaemon(true);
		return t;
	});

	private final Context context;
	private final BluetoothDevice device;
	private final String name;
	private final int rssi;
	private final BluetoothGattCharacteristic event;
	private final BluetoothGattCharacteristic alert;
	private final BluetoothGattService[] services;
	private volatile boolean inRange = true;

	/** The phone's part: BLE feature on and the adapter enabled. */
	public static void phoneReady(Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter(context)).setEnabled(true);
	}

	/** Switches the adapter and sends ACTION_STATE_CHANGED as the system does. */
	public static void setBluetoothEnabled(Context context, boolean on) {
		shadowOf(adapter(context)).setEnabled(on);
		Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
		intent.putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
		context.sendBroadcast(intent);
	}

	private static BluetoothAdapter adapter(Context context) {
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	public TagStandIn(Context context, String address, String name, int battery, int rssi) {
		this.context = context;
		this.name = name;
		this.rssi = rssi;
		device = adapter(context).getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);

		BluetoothGattService batteryService = new BluetoothGattService(FindUtils.Battery_Service_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic batteryLevel = new BluetoothGattCharacteristic(FindUtils.Battery_Level_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		batteryLevel.setValue(new byte[]{(byte) battery});
		batteryService.addCharacteristic(batteryLevel);

		BluetoothGattService custom = new BluetoothGattService(FindUtils.Custom_service_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		event = new BluetoothGattCharacteristic(FindUtils.Custom_EVENT_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		event.setValue(new byte[]{0x00});
		event.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		custom.addCharacteristic(event);

		BluetoothGattService immediateAlert = new BluetoothGattService(FindUtils.Send_service_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		alert = new BluetoothGattCharacteristic(FindUtils.Send_Event_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		immediateAlert.addCharacteristic(alert);

		services = new BluetoothGattService[]{batteryService, custom, immediateAlert};
	}

	/** One advertisement heard by every active scan. */
	public void advertise(int advertisedRssi) {
		ByteArrayOutputStream adv = new ByteArrayOutputStream();
		adv.write(2);
		adv.write(0x01); // flags
		adv.write(0x06);
		byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
		adv.write(nameBytes.length + 1);
		adv.write(0x09); // complete local name
		adv.write(nameBytes, 0, nameBytes.length);
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), advertisedRssi,
				SystemClock.elapsedRealtimeNanos());
		for (ScanCallback callback : shadowOf(adapter(context).getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	/** The tag's button: ffe1 takes the value and is notified on every link that enabled it. */
	public void press(byte[] value) {
		event.setValue(value);
		if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, event.getDescriptor(CCC_DESCRIPTOR).getValue())) {
			return;
		}
		for (BluetoothGatt gatt : liveLinks()) {
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, event);
		}
	}

	/** Out of range: live links drop and new attempts stay unanswered. */
	public void leave() {
		inRange = false;
		for (BluetoothGatt gatt : liveLinks()) {
			shadowOf(gatt).notifyDisconnection(device.getAddress());
		}
	}

	/** Back in range: pending attempts connect. */
	public void comeBack() {
		inRange = true;
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			connectLater(gatt);
		}
	}

	/** True while the last byte written to the immediate alert level is not 0. */
	public boolean isRinging() {
		byte[] level = alert.getValue();
		return level != null && level.length > 0 && level[level.length - 1] != 0;
	}

	/** The newest link the phone opened to this tag, or null. */
	public BluetoothGatt lastLink() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
	}

	private List<BluetoothGatt> liveLinks() {
		List<BluetoothGatt> live = new ArrayList<BluetoothGatt>();
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			if (shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed()) {
				live.add(gatt);
			}
		}
		return live;
	}

	private void onNewGattConnection(BluetoothGatt gatt) {
		ShadowBluetoothGatt link = shadowOf(gatt);
		link.setGattCallback(new LaterCallback(gatt, link.getGattCallback()));
		for (BluetoothGattService service : services) {
			link.addDiscoverableService(service);
		}
		link.allowCharacteristicNotification(event);
		link.setRssi(rssi);
		connectLater(gatt);
	}

	private void connectLater(BluetoothGatt gatt) {
		STACK.schedule(() -> {
			ShadowBluetoothGatt link = shadowOf(gatt);
			if (inRange && adapter(context).isEnabled() && !link.isClosed() && !link.isConnected()) {
				link.notifyConnection(device.getAddress());
			}
		}, LATENCY_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Hands each callback to the app later, on the stack's thread; a closed link hears nothing. Until
	 * a read's or write's callback is handed on, the link refuses writes, as a phone's stack does.
	 */
	private static class LaterCallback extends BluetoothGattCallback
	{
		private final BluetoothGatt gatt;
		private final BluetoothGattCallback app;

		LaterCallback(BluetoothGatt gatt, BluetoothGattCallback app) {
			this.gatt = gatt;
			this.app = app;
		}

		private void later(Runnable call) {
			STACK.schedule(() -> {
				if (!shadowOf(gatt).isClosed()) {
					call.run();
				}
			}, LATENCY_MS, TimeUnit.MILLISECONDS);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			later(() -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			later(() -> app.onServicesDiscovered(g, status));
		}

		private void busyUntilAnswered(Runnable call) {
			shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
			later(() -> {
				shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
				call.run();
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			busyUntilAnswered(() -> app.onCharacteristicRead(g, c, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			busyUntilAnswered(() -> app.onCharacteristicWrite(g, c, status));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			later(() -> app.onCharacteristicChanged(g, c));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			busyUntilAnswered(() -> app.onDescriptorWrite(g, d, status));
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssiRead, int status) {
			later(() -> app.onReadRemoteRssi(g, rssiRead, status));
		}
	}
}
