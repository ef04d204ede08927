/*
 * Checks FindUtils.getMankoAddress: twelve hex digits between '?' and '&' become a colon-separated
 * address, e.g. "?112233445566&" gives "11:22:33:44:55:66"; null, a missing '?' or '&', the two in
 * reverse order, or eleven digits give null.
 */
package com.zy.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindUtilsTest
{
	@Test
	public void qrCodeGivesColonAddress() {
		assertEquals("11:22:33:44:55:66", FindUtils.getMankoAddress("http://t.cn/m?112233445566&x=1"));
	}

	@Test
	public void malformedCodesGiveNull() {
		assertNull(FindUtils.getMankoAddress(null));
		assertNull(FindUtils.getMankoAddress("http://t.cn/m?112233445566"));
		assertNull(FindUtils.getMankoAddress("http://t.cn/m112233445566&x"));
		assertNull(FindUtils.getMankoAddress("a&112233445566?b"));
		assertNull(FindUtils.getMankoAddress("?11223344556&"));
	}
}
