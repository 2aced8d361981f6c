/*
 * Sends eleven category requests through CourseLogic without waiting between them. It passes only
 * when the main-looper handler has counted eleven replies.
 */
package com.tellevel.audioclass.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tellevel.audioclass.AppTestCase;
import com.tellevel.audioclass.logic.CourseLogic;

import org.junit.Test;

public class HttpEngineTest extends AppTestCase {

	@Test
	public void elevenRequestsAtOnceAreAllAnswered() throws Exception {
		// A one-slot array lets the anonymous handler raise the count.
		final int[] replies = new int[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies[0]++;
			}
		};
		for (int i = 0; i < 11; i++) {
			CourseLogic.getLogic().requestCate(Message.obtain(handler));
		}
		waitFor(() -> replies[0] == 11);
	}
}
