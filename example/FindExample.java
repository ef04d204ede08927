/*
 * Runs the library end to end under Robolectric against two TagStandIn tags, with Heard registered
 * to print every FindUtils broadcast as it arrives. Each step calls FindController and then awaits
 * the broadcast that answers it, so the steps run one after another, and a missing answer ends the
 * run with an AssertionError once Heard's wait runs out. The phone and both tags are set up before
 * initMankoOperate, and Heard is registered before the first scan request so its start broadcast
 * is caught.
 */
package com.zy.find;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, with two stand-in tags: start the library, scan, connect both, refresh battery,
 * ring one and stop it, press a button, unbind one, remove the other, close. Every answer the
 * library broadcasts is printed. Run: mvn -B test -Dtest=FindExample
 */
@RunWith(RobolectricTestRunner.class)
public class FindExample
{
	private static final String KEYS = "11:22:33:44:55:66";
	private static final String BAG = "AA:BB:CC:DD:EE:01";

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		TagStandIn.phoneReady(app);
		// The last two arguments are the battery byte the tag serves and the rssi its links
		// report; the battery line printed below shows what the library stored from that byte.
		TagStandIn keys = new TagStandIn(app, KEYS, "MLE_KEYS", 87, -55);
		TagStandIn bag = new TagStandIn(app, BAG, "MLE_BAG", 42, -70);

		FindOperate.getInstance(app).initMankoOperate();
		Heard heard = Heard.register(app, true);

		System.out.println("-- scan");
		FindController.startScanLe(app);
		heard.await(FindUtils.ACTION_SCAN_START);
		keys.advertise(-60);
		bag.advertise(-72);
		// One await per tag: await claims the first unclaimed match, so the order in which the
		// tags are heard doesn't matter.
		heard.await(FindUtils.ACTION_SCANED_MANKOU);
		heard.await(FindUtils.ACTION_SCANED_MANKOU);
		FindController.stopScanLe(app);
		heard.await(FindUtils.ACTION_SCAN_OVER);

		System.out.println("-- connect both");
		FindController.connectManko(app, KEYS);
		FindController.connectManko(app, BAG, 2);
		heard.await(FindUtils.ACTION_MANKO_CONNECTED);
		heard.await(FindUtils.ACTION_MANKO_CONNECTED);
		// Lets service discovery and the notification switch-on finish; without it the bag's press
		// below is dropped, since TagStandIn notifies only when the descriptor holds
		// ENABLE_NOTIFICATION_VALUE.
		Heard.run(500);

		System.out.println("-- battery");
		FindController.refreshMankoBattery(app);
		heard.await(FindUtils.ACTION_MANKO_BATTERY);
		heard.await(FindUtils.ACTION_MANKO_BATTERY);
		SaveSetting setting = SaveSetting.getInstance(app);
		System.out.println("stored battery: keys " + setting.getMankoDevice(KEYS).battery
				+ ", bag " + setting.getMankoDevice(BAG).battery);

		System.out.println("-- ring the keys, then stop");
		FindController.startMankoRing(app, KEYS, true);
		heard.await(FindUtils.ACTION_MANKO_WRITE);
		System.out.println("keys ringing: " + keys.isRinging());
		FindController.startMankoRing(app, KEYS, false);
		heard.await(FindUtils.ACTION_MANKO_WRITE);
		System.out.println("keys ringing: " + keys.isRinging());

		System.out.println("-- the bag's button");
		bag.press(new byte[]{0x01});
		heard.await(FindUtils.ACTION_MANKO_DATA_CHANGE);

		System.out.println("-- unbind the keys, remove the bag");
		FindController.disconnectManko(app, KEYS);
		heard.await(FindUtils.ACTION_MANKO_DISCONNECT);
		FindController.removeManko(app, BAG);
		heard.await(FindUtils.ACTION_MANKO_DISCONNECT);
		System.out.println("stored: keys status " + setting.getMankoDevice(KEYS).status
				+ ", bag " + setting.getMankoDevice(BAG));

		System.out.println("-- close");
		FindOperate.getInstance(app).close();
		Heard.run(200);
		heard.unregister();
	}
}
