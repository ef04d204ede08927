package com.zy.find;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A phone without BLE: the library reports it and no slot is ever used. */
@RunWith(RobolectricTestRunner.class)
public class NoBleTest
{
	@Test
	public void unsupportedWithoutTheBleFeature() {
		Application app = RuntimeEnvironment.getApplication();
		FindOperate find = FindOperate.getInstance(app);
		assertFalse(find.isSupport());
		find.close(); // before initMankoOperate: nothing to release
		find.initMankoOperate();
		FindController.refreshMankoBattery(app);
		Heard.run(50);
		find.close();
		assertNotSame(find, FindOperate.getInstance(app));
	}
}
