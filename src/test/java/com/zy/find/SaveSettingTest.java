/*
 * Tests SaveSetting's stored tag list and per-tag values: adding and updating tags by address,
 * their name, notice type, ringtone, battery and status, the notify switch, and the last-seen time
 * and position. SaveSetting is a singleton, so each test ends by clearing its SharedPreferences,
 * reached by reflection, and two tests write raw values there to see how bad data is read back.
 */
package com.zy.find;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class SaveSettingTest
{
	private static final String A = "11:22:33:44:55:66";
	private static final String B = "AA:BB:CC:DD:EE:01";
	private SaveSetting setting;

	@Before
	public void start() {
		setting = SaveSetting.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The store of the singleton, which keeps the first test's Context. */
	private SharedPreferences store() throws Exception {
		Field field = SaveSetting.class.getDeclaredField("mSharedPreferences");
		field.setAccessible(true);
		return (SharedPreferences) field.get(setting);
	}

	private void storeList(String json) throws Exception {
		// The tag list is kept as JSON text under the key mankou_bonded.
		store().edit().putString("mankou_bonded", json).commit();
	}

	@After
	public void clean() throws Exception {
		store().edit().clear().commit();
	}

	@Test
	public void tagSettingsAreStoredPerTagAndReadBack() {
		assertFalse(setting.hasMankouBonded());
		setting.addBondedMankou("MLE_A", A, 1, 1);
		setting.addBondedMankou("MLE_B", B, 1, 2);
		setting.setMankouName("Keys", A);
		setting.setMankouNoticeType(A, 3);
		setting.setMankouRingTone(A, "bell");
		// The notify switch reads true until it is set off.
		assertTrue(setting.getMankouNotifyStatus());
		setting.setMankouNotifyStatus(false);

		assertTrue(setting.hasMankouBonded());
		assertFalse(setting.getMankouNotifyStatus());
		FindDevice a = setting.getMankoDevice(A);
		assertEquals("Keys", a.name);
		assertEquals(3, a.notice_type);
		assertEquals("bell", a.ringtone);
		List<FindDevice> list = setting.getMankoList();
		assertEquals(2, list.size());
		// The list keeps the order of adding, and a tag whose ringtone was never set reads back
		// null.
		assertEquals("MLE_B", list.get(1).name);
		assertNull(list.get(1).ringtone);
		assertEquals(2, list.get(1).version);
	}

	@Test
	public void addUpdatesByAddressOrAppends_statusZeroOrLessResetsBattery() {
		setting.addBondedMankou("MLE_A", A, 1, 1);
		setting.setMankouBattery(A, 80);
		// The same address again updates its entry in place: the new name and version are taken
		// and battery 80 is kept.
		setting.addBondedMankou("MLE_A2", A, 1, 2);
		assertEquals(1, setting.getMankoList().size());
		assertEquals(80, setting.getMankoDevice(A).battery);
		assertEquals("MLE_A2", setting.getMankoDevice(A).name);
		assertEquals(2, setting.getMankoDevice(A).version);

		// Adding with status 0 resets battery to -1, and a newly added tag also starts at -1.
		setting.addBondedMankou("MLE_A2", A, 0, 2);
		assertEquals(-1, setting.getMankoDevice(A).battery);
		setting.addBondedMankou("MLE_B", B, 1, 1);
		assertEquals(2, setting.getMankoList().size());
		assertEquals(-1, setting.getMankoDevice(B).battery);
	}

	@Test
	public void resetKeepsUnboundTagsAndClearsBattery() {
		setting.addBondedMankou("MLE_A", A, 1, 1);
		setting.addBondedMankou("MLE_B", B, -1, 1);
		setting.setMankouBattery(A, 80);
		// Reset turns status 1 into 0 and clears battery to -1, but leaves an unbound tag's -1 as
		// it is.
		setting.resetMankouStatus();
		assertEquals(0, setting.getMankoDevice(A).status);
		assertEquals(-1, setting.getMankoDevice(A).battery);
		assertEquals(-1, setting.getMankoDevice(B).status);
	}

	@Test
	public void listIsNullForNothingOrBadDataAndEmptyForAnEmptyArray() throws Exception {
		// Nothing stored or text that doesn't parse gives null; an empty array gives an empty
		// list, yet hasMankouBonded stays false for it.
		assertNull(setting.getMankoList());
		storeList("{not a list");
		assertNull(setting.getMankoList());
		assertFalse(setting.hasMankouBonded());
		storeList("[]");
		assertEquals(0, setting.getMankoList().size());
		assertFalse(setting.hasMankouBonded());
	}

	@Test
	public void lastSeenTimeAndPlaceAreReadBack() {
		// An address with no saved time counts as past.
		assertTrue(setting.isFindTimePast(A));
		setting.saveMankoFindTime(A, System.currentTimeMillis());
		assertFalse(setting.isFindTimePast(A));
		setting.saveMankoFindPosition(A, 31.2, 121.5);
		assertArrayEquals(new double[]{31.2, 121.5}, setting.getMankoFindPosition(A), 0);
	}

	/** With this package instrumented, SaveSetting reads Robolectric's paused clock. */
	@Test
	@Config(instrumentedPackages = "com.zy.find")
	public void findTimePassesAtTwoMinutes() {
		long now = ShadowSystem.currentTimeMillis();
		// Boundary traced: 119999 ms ago is not past and 120000 ms ago is, so the limit is two
		// minutes, reached inclusively.
		setting.saveMankoFindTime(A, now - 119999);
		assertFalse(setting.isFindTimePast(A));
		setting.saveMankoFindTime(A, now - 120000);
		assertTrue(setting.isFindTimePast(A));
	}

	@Test
	public void positionIsNullWhenMissingOrMalformed() throws Exception {
		assertNull(setting.getMankoFindPosition(A));
		// Positions are kept under find_posi_ plus the address; a lone number, or a second part
		// that isn't a number, gives null.
		store().edit().putString("find_posi_" + A, "31.2").commit();
		assertNull(setting.getMankoFindPosition(A));
		store().edit().putString("find_posi_" + A, "31.2|east").commit();
		assertNull(setting.getMankoFindPosition(A));
	}
}
