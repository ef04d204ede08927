package com.zy.find;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone without BLE. FindOperate then can't be closed, so this runs in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class NoBleTest
{
	@Test
	public void unsupportedWithoutTheBleFeature() {
		assertFalse(FindOperate.getInstance(RuntimeEnvironment.getApplication()).isSupport());
	}
}
