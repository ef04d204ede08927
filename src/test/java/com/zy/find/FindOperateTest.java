/*
 * Tests FindOperate the way an app drives it: calls go through FindController, and results are
 * read from the local broadcasts Heard collects, from the tags SaveSetting stores, and from the
 * Robolectric GATT shadows behind each TagStandIn. Before each test the phone is readied, two tags
 * are built, FindOperate is initialized and Heard is registered without printing. After each test
 * every address a test may have stored is removed, FindOperate is closed and Heard is
 * unregistered. Timing is real: Heard.run steps the main looper in 5 ms slices while the tags
 * answer on their own thread about 20 ms after each request, so every wait is wall-clock time.
 */
package com.zy.find;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Each job of FindOperate as an app uses it, with stand-in tags. */
@RunWith(RobolectricTestRunner.class)
public class FindOperateTest
{
	private static final String KEYS = "11:22:33:44:55:66";
	private static final String BAG = "AA:BB:CC:DD:EE:01";

	private Application app;
	private Heard heard;
	private SaveSetting setting;
	private TagStandIn keys;
	private TagStandIn bag;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		TagStandIn.phoneReady(app);
		keys = new TagStandIn(app, KEYS, "MLE_KEYS", 87, -55);
		bag = new TagStandIn(app, BAG, "MLE_BAG", 42, -70);
		setting = SaveSetting.getInstance(app);
		FindOperate.getInstance(app).initMankoOperate();
		heard = Heard.register(app, false);
	}

	@After
	public void stop() {
		// Removes every address a test can store, whether used or not, because a tag still stored
		// at the next test's initMankoOperate would be reconnected there, as the first test shows.
		for (int i = 0; i < 8; i++) {
			FindController.removeManko(app, tag(i));
		}
		FindController.removeManko(app, KEYS);
		FindController.removeManko(app, BAG);
		Heard.run(100);
		FindOperate.getInstance(app).close();
		heard.unregister();
	}

	private static String tag(int i) {
		// The suffix is one digit, so tag(7) is "11:22:33:44:55:07"; only 0 to 9 give a
		// well-formed address.
		return "11:22:33:44:55:0" + i;
	}

	private Intent connect(String address) {
		FindController.connectManko(app, address);
		Intent connected = heard.await(FindUtils.ACTION_MANKO_CONNECTED);
		Heard.run(200); // services and notifications
		return connected;
	}

	private boolean stateReceiverRegistered() {
		// Looks through the receivers Robolectric holds for the application for one listening to
		// ACTION_STATE_CHANGED; tests use it to see that initMankoOperate adds such a receiver and
		// that close takes it away.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startScansAfter1sAndReconnectsStoredTagsNotUnboundAfter3s() {
		// Leaves KEYS stored as connected and BAG as unbound, then closes and forgets old
		// broadcasts, so everything awaited below comes from the next instance.
		connect(KEYS);
		connect(BAG);
		FindController.disconnectManko(app, BAG);
		Heard.run(100);
		FindOperate.getInstance(app).close();
		heard.forget();

		FindOperate.getInstance(app).initMankoOperate();
		assertTrue(stateReceiverRegistered());
		// Timing traced from initMankoOperate: nothing for 800 ms and then SCAN_START puts the
		// scan start near 1 s; no connection for 1700 ms more and then one puts the reconnect near
		// 3 s. KEYS comes back, no second connection follows within 1 s, and BAG keeps status -1.
		assertTrue(heard.none(FindUtils.ACTION_SCAN_START, 800));
		heard.await(FindUtils.ACTION_SCAN_START);
		assertTrue(heard.none(FindUtils.ACTION_MANKO_CONNECTED, 1700));
		assertEquals(KEYS, heard.await(FindUtils.ACTION_MANKO_CONNECTED).getStringExtra("address"));
		assertTrue(heard.none(FindUtils.ACTION_MANKO_CONNECTED, 1000));
		assertEquals(-1, setting.getMankoDevice(BAG).status);
		assertTrue(FindOperate.getInstance(app).isSupport());
	}

	@Test
	public void scanReportsMleTagsOnlyAndEndsOnStopOrAfter60s() {
		// no LE scanner yet (the adapter is not ready for LE): the request fails, the next one scans
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		FindController.startScanLe(app);
		heard.await(FindUtils.ACTION_SCAN_START_FAIL);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		FindController.startScanLe(app);
		heard.await(FindUtils.ACTION_SCAN_START);
		// A device named "PHONE" advertises first, yet the one SCANED_MANKOU heard carries the
		// keys' address, name and advertised rssi of -61 rather than the link rssi of -55; the
		// none check afterwards confirms the other device produced nothing.
		new TagStandIn(app, "22:33:44:55:66:77", "PHONE", 0, -40).advertise(-40);
		keys.advertise(-61);
		Intent found = heard.await(FindUtils.ACTION_SCANED_MANKOU);
		assertEquals(KEYS, found.getStringExtra("address"));
		assertEquals("MLE_KEYS", found.getStringExtra("name"));
		assertEquals(-61, found.getIntExtra("rssi", 0));
		assertTrue(found.getStringExtra("record").contains("MLE_KEYS"));
		assertTrue(heard.none(FindUtils.ACTION_SCANED_MANKOU, 100));
		FindController.stopScanLe(app);
		heard.await(FindUtils.ACTION_SCAN_OVER);

		FindController.startScanLe(app);
		heard.await(FindUtils.ACTION_SCAN_START);
		assertTrue(heard.none(FindUtils.ACTION_SCAN_OVER, 100));
		// Moves the main looper's clock on by 60 s at once while the second scan is never stopped;
		// SCAN_OVER arriving then shows the scan's time limit runs on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		heard.await(FindUtils.ACTION_SCAN_OVER);
	}

	@Test
	public void connectStoresTheTagAndSwitchesNotificationsOn() {
		// An empty address goes first; the test expects it to produce no CONNECT_FAIL, and the
		// none check with 0 ms looks through everything heard up to that point.
		FindController.connectManko(app, "");
		FindController.connectManko(app, KEYS, 2);
		Intent connected = heard.await(FindUtils.ACTION_MANKO_CONNECTED);
		assertEquals(KEYS, connected.getStringExtra("address"));
		// The expected name is MLE_ followed by the address without colons, not the tag's
		// advertised MLE_KEYS.
		assertEquals("MLE_112233445566", connected.getStringExtra("name"));
		Heard.run(200);
		FindDevice stored = setting.getMankoDevice(KEYS);
		assertEquals(1, stored.status);
		assertEquals(2, stored.version);
		assertEquals(1, setting.getMankoList().size());
		// The latest bytes written on the link are the descriptor's enable value, the write that
		// lets a press reach the app.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				shadowOf(keys.lastLink()).getLatestWrittenBytes());
		assertTrue(heard.none(FindUtils.ACTION_MANKO_CONNECT_FAIL, 0));
	}

	@Test
	public void buttonPressReachesTheApp() {
		connect(KEYS);
		keys.press(new byte[]{0x01});
		Intent change = heard.await(FindUtils.ACTION_MANKO_DATA_CHANGE);
		assertEquals(KEYS, change.getStringExtra("address"));
		assertEquals(FindUtils.Custom_EVENT_UUID.toString(), change.getStringExtra("uuid"));
		assertArrayEquals(new byte[]{0x01}, change.getByteArrayExtra("value"));
	}

	@Test
	public void batteryOfAllSevenTagsIsStored_anEighthIsRefused() {
		TagStandIn[] tags = new TagStandIn[8];
		for (int i = 0; i < 8; i++) {
			tags[i] = new TagStandIn(app, tag(i), "MLE_" + i, 10 + i, -50);
		}
		for (int i = 0; i < 7; i++) {
			connect(tag(i));
		}
		// Seven tags are linked, and the refresh is expected to read each one's battery byte (10
		// to 16) and store it.
		FindController.refreshMankoBattery(app);
		FindController.connectManko(app, tag(7)); // its turn comes on the stack's thread, after the reads
		for (int i = 0; i < 7; i++) {
			heard.await(FindUtils.ACTION_MANKO_BATTERY);
		}
		assertTrue(heard.none(FindUtils.ACTION_MANKO_CONNECTED, 300));
		// The eighth connect is refused: no CONNECTED within 300 ms, a toast whose text contains
		// 7, and nothing stored for tag(7).
		assertTrue(ShadowToast.getTextOfLatestToast().contains("7"));
		assertNull(setting.getMankoDevice(tag(7)));
		for (int i = 0; i < 7; i++) {
			assertEquals(10 + i, setting.getMankoDevice(tag(i)).battery);
		}
	}

	@Test
	public void readGivesTheValueOrTheErrorCode() {
		connect(KEYS);
		FindController.readMankoValue(app, KEYS, FindUtils.Custom_service_UUID, FindUtils.Custom_EVENT_UUID);
		Intent read = heard.await(FindUtils.ACTION_MANKO_READ);
		assertTrue(read.getBooleanExtra("success", false));
		assertEquals(FindUtils.Custom_EVENT_UUID.toString(), read.getStringExtra("uuid"));
		assertArrayEquals(new byte[]{0x00}, read.getByteArrayExtra("value"));

		// The event characteristic, asked for under the battery service that doesn't hold it,
		// gives success false and error 4.
		FindController.readMankoValue(app, KEYS, FindUtils.Battery_Service_UUID, FindUtils.Custom_EVENT_UUID);
		read = heard.await(FindUtils.ACTION_MANKO_READ);
		assertFalse(read.getBooleanExtra("success", true));
		assertEquals(4, read.getIntExtra("error", 0));
	}

	@Test
	public void writeGivesTheValueOrTheErrorCode() {
		connect(KEYS);
		FindController.writeMankoValue(app, KEYS, FindUtils.Send_service_UUID, FindUtils.Send_Event_UUID, new byte[]{0x01});
		Intent write = heard.await(FindUtils.ACTION_MANKO_WRITE);
		assertTrue(write.getBooleanExtra("success", false));
		assertEquals(FindUtils.Send_Event_UUID.toString(), write.getStringExtra("uuid"));
		assertArrayEquals(new byte[]{0x01}, write.getByteArrayExtra("value"));

		// a write asked for while a read waits for its answer goes out after the answer
		FindController.readMankoValue(app, KEYS, FindUtils.Custom_service_UUID, FindUtils.Custom_EVENT_UUID);
		// TagStandIn answers this write with busy until the read's callback has been handed on, so
		// success for both means the library held the write back until the read answered.
		FindController.writeMankoValue(app, KEYS, FindUtils.Send_service_UUID, FindUtils.Send_Event_UUID, new byte[]{0x02});
		assertTrue(heard.await(FindUtils.ACTION_MANKO_READ).getBooleanExtra("success", false));
		assertTrue(heard.await(FindUtils.ACTION_MANKO_WRITE).getBooleanExtra("success", false));

		// The event characteristic is built with read and notify properties only, and writing to
		// it is expected to give error 6.
		FindController.writeMankoValue(app, KEYS, FindUtils.Custom_service_UUID, FindUtils.Custom_EVENT_UUID, new byte[]{0x01});
		write = heard.await(FindUtils.ACTION_MANKO_WRITE);
		assertFalse(write.getBooleanExtra("success", true));
		assertEquals(6, write.getIntExtra("error", 0));
	}

	@Test
	public void failureCodesForMissingServiceMissingCharacteristicAndNoLink() {
		connect(KEYS);
		// Given as the service, this UUID is expected to give error 3; given as the characteristic
		// inside the send service, error 4.
		UUID unknown = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
		FindController.readMankoValue(app, KEYS, unknown, FindUtils.Custom_EVENT_UUID);
		assertEquals(3, heard.await(FindUtils.ACTION_MANKO_READ).getIntExtra("error", 0));
		FindController.writeMankoValue(app, KEYS, unknown, FindUtils.Send_Event_UUID, new byte[]{1});
		assertEquals(3, heard.await(FindUtils.ACTION_MANKO_WRITE).getIntExtra("error", 0));
		FindController.writeMankoValue(app, KEYS, FindUtils.Send_service_UUID, unknown, new byte[]{1});
		assertEquals(4, heard.await(FindUtils.ACTION_MANKO_WRITE).getIntExtra("error", 0));

		// Out of range, the bag's connection attempt stays unanswered and there is no live link,
		// so reading and ringing both give error 2, the ring reporting through ACTION_MANKO_WRITE.
		bag.leave();
		FindController.connectManko(app, BAG);
		Heard.run(200);
		FindController.readMankoValue(app, BAG, FindUtils.Custom_service_UUID, FindUtils.Custom_EVENT_UUID);
		assertEquals(2, heard.await(FindUtils.ACTION_MANKO_READ).getIntExtra("error", 0));
		FindController.startMankoRing(app, BAG, true);
		assertEquals(2, heard.await(FindUtils.ACTION_MANKO_WRITE).getIntExtra("error", 0));
	}

	@Test
	public void ringStartsAndStops() {
		connect(KEYS);
		FindController.startMankoRing(app, KEYS, true);
		// Ringing on writes 0x02 and off writes 0x00; isRinging looks at the last byte written to
		// the alert characteristic.
		assertArrayEquals(new byte[]{0x02}, heard.await(FindUtils.ACTION_MANKO_WRITE).getByteArrayExtra("value"));
		assertTrue(keys.isRinging());
		FindController.startMankoRing(app, KEYS, false);
		assertArrayEquals(new byte[]{0x00}, heard.await(FindUtils.ACTION_MANKO_WRITE).getByteArrayExtra("value"));
		assertFalse(keys.isRinging());
	}

	@Test
	public void connectionPriorityFollowsTheLevel() {
		connect(KEYS);
		// Pairs of level and the link priority expected for it: 1 high, 2 low power, 0 balanced.
		int[][] levels = {{1, BluetoothGatt.CONNECTION_PRIORITY_HIGH}, {2, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER},
				{0, BluetoothGatt.CONNECTION_PRIORITY_BALANCED}};
		for (int[] level : levels) {
			FindController.setConnectionPriorty(app, KEYS, level[0]);
			Heard.run(50);
			assertEquals(level[1], shadowOf(keys.lastLink()).getConnectionPriority());
		}
	}

	@Test
	public void signalStrengthIsPolledEachSecondAfter5sUntilUnbound() {
		connect(KEYS);
		// The clock starts after connect() has returned, so the bound of 4 s leaves room for the
		// time connect() itself took.
		long connectedAt = System.nanoTime();
		Intent rssi = heard.await(FindUtils.ACTION_MANKO_RSSI);
		assertTrue(System.nanoTime() - connectedAt > 4000000000L);
		assertEquals(KEYS, rssi.getStringExtra("address"));
		// -55 is the rssi given to the keys' constructor and set on each link, not an advertised
		// value.
		assertEquals(-55, rssi.getIntExtra("rssi", 0));
		assertFalse(heard.none(FindUtils.ACTION_MANKO_RSSI, 1500));
		FindController.disconnectManko(app, KEYS);
		// The 1.1 s wait lets any poll already under way finish before the 1.5 s check that no
		// more follow the unbind.
		Heard.run(1100);
		assertTrue(heard.none(FindUtils.ACTION_MANKO_RSSI, 1500));
	}

	@Test
	public void lostTagAlertsAfter20sUnlessBackInTime_aTimedOutStoredTagIsRetried() {
		connect(KEYS);
		connect(BAG);
		keys.leave();
		bag.leave();
		// Both tags are away for 2 s before the keys return; comeBack connects only links that are
		// still open, so the keys reconnecting shows the library kept an attempt open for them.
		Heard.run(2000);
		keys.comeBack();
		assertEquals(KEYS, heard.await(FindUtils.ACTION_MANKO_CONNECTED).getStringExtra("address"));
		// The bag, still away, is expected to get CONNECT_TIMEOUT first and then a DISCONNECT
		// carrying alert true.
		assertEquals(BAG, heard.await(FindUtils.ACTION_MANKO_CONNECT_TIMEOUT).getStringExtra("address"));
		Intent alert = heard.await(FindUtils.ACTION_MANKO_DISCONNECT);
		assertEquals(BAG, alert.getStringExtra("address"));
		assertTrue(alert.getBooleanExtra("alert", false));
		assertEquals(0, setting.getMankoDevice(BAG).status);
		assertEquals(1, setting.getMankoDevice(KEYS).status);
		assertTrue(heard.none(FindUtils.ACTION_MANKO_DISCONNECT, 500));
		bag.comeBack();
		// The bag connecting on return means an open link to it was kept after the timeout, by the
		// same rule of comeBack.
		assertEquals(BAG, heard.await(FindUtils.ACTION_MANKO_CONNECTED).getStringExtra("address"));
	}

	@Test
	public void unbindClosesTheLinkAndMarksTheTag() {
		connect(KEYS);
		FindController.disconnectManko(app, KEYS);
		Intent gone = heard.await(FindUtils.ACTION_MANKO_DISCONNECT);
		assertEquals(KEYS, gone.getStringExtra("address"));
		assertFalse(gone.getBooleanExtra("alert", true));
		assertTrue(shadowOf(keys.lastLink()).isClosed());
		// Unbinding keeps the tag stored with status -1, whereas after removeManko getMankoDevice
		// gives null.
		assertEquals(-1, setting.getMankoDevice(KEYS).status);
	}

	@Test
	public void removeClosesTheLinkAndDeletesTheTag() {
		connect(KEYS);
		FindController.removeManko(app, KEYS);
		heard.await(FindUtils.ACTION_MANKO_DISCONNECT);
		assertTrue(shadowOf(keys.lastLink()).isClosed());
		assertNull(setting.getMankoDevice(KEYS));
	}

	@Test
	public void bluetoothOffReleasesLinksAndOnReconnects() {
		connect(KEYS);
		// Stops the scan and forgets what was heard, so the SCAN_START awaited later can only come
		// from switching Bluetooth back on.
		FindController.stopScanLe(app);
		heard.await(FindUtils.ACTION_SCAN_OVER);
		heard.forget();
		BluetoothGatt first = keys.lastLink();
		// Switching off is expected to close the link and mark the tag 0; switching on restarts a
		// scan and reconnects the tag with status 1.
		TagStandIn.setBluetoothEnabled(app, false);
		heard.await(FindUtils.ACTION_MANKO_DISCONNECT);
		assertTrue(shadowOf(first).isClosed());
		assertEquals(0, setting.getMankoDevice(KEYS).status);

		TagStandIn.setBluetoothEnabled(app, true);
		heard.await(FindUtils.ACTION_SCAN_START);
		assertEquals(KEYS, heard.await(FindUtils.ACTION_MANKO_CONNECTED).getStringExtra("address"));
		assertEquals(1, setting.getMankoDevice(KEYS).status);
	}

	@Test
	public void closeReleasesEverythingAndTheNextStartIsNew() {
		connect(KEYS);
		bag.leave();
		FindController.connectManko(app, BAG); // unanswered: its timeout is pending at close
		Heard.run(100);
		FindOperate first = FindOperate.getInstance(app);
		first.close();
		Heard.run(100);
		heard.forget();
		assertTrue(shadowOf(keys.lastLink()).isClosed());
		assertEquals(0, setting.getMankoDevice(KEYS).status);
		assertFalse(stateReceiverRegistered());
		FindController.startScanLe(app);
		// A scan request on the closed instance is expected to start nothing within 200 ms.
		assertTrue(heard.none(FindUtils.ACTION_SCAN_START, 200));
		assertNotSame(first, FindOperate.getInstance(app));
		FindOperate.getInstance(app).initMankoOperate();
		// Waits a whole TIME_CONNECT_OUT after the new start, so the bag's timeout that was
		// pending at close must not reach the new instance.
		assertTrue(heard.none(FindUtils.ACTION_MANKO_CONNECT_TIMEOUT, FindOperate.TIME_CONNECT_OUT));
	}

	@Test
	public void connectionEventsAreAppendedToTheLogFile() throws Exception {
		// WriteLogFile writes a "yyyy-MM-dd HH:mm:ss.SSS" time, two spaces and the text, so the
		// first line must start with a date and end with the keys' address; the file is deleted
		// first so every line comes from this connect.
		File log = new File(Environment.getExternalStorageDirectory(), "manko.txt");
		log.delete();
		FindOperate.getInstance(app).setWriteLogFile(true);
		connect(KEYS);
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.size() >= 2);
		assertTrue(lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d .*" + KEYS));
	}
}
