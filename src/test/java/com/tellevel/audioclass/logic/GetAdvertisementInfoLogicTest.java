/*
 * Checks the order in which GetAdvertisementInfoLogic.messageParse hands back ads.
 */
package com.tellevel.audioclass.logic;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.tellevel.audioclass.entity.AdInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetAdvertisementInfoLogicTest {

	/**
	 * Parses a code-0 reply holding count ads with ids 1 to count, and returns the parsed ids
	 * joined in list order.
	 */
	private static String order(int count) {
		StringBuilder json = new StringBuilder("{\"code\":0,\"publicize\":[");
		for (int i = 1; i <= count; i++) {
			json.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"picUrl\":\"u").append(i).append("\"}");
		}
		Message msg = Message.obtain();
		msg.obj = json.append("]}").toString();
		StringBuilder ids = new StringBuilder();
		List<AdInfo> ads = new GetAdvertisementInfoLogic().messageParse(msg);
		for (AdInfo ad : ads) {
			ids.append(ad.id);
		}
		return ids.toString();
	}

	@Test
	public void oddPositionsDescendThenEvenOnesAscend() {
		// Seven ads sit at indexes 0 to 6, so the odd indexes 5, 3 and 1 (ids 6, 4 and 2) come
		// first, followed by the even indexes 0, 2, 4 and 6.
		assertEquals("6421357", order(7));
		assertEquals("642135", order(6));
		assertEquals("1", order(1));
		assertEquals("", order(0));
	}
}
