package com.tellevel.audioclass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.logic.RegistLogic;
import com.tellevel.audioclass.stub.ServiceStub;
import com.tellevel.audioclass.utils.ThreadService;

import java.lang.reflect.Field;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the service stand-in on 127.0.0.1 for each test, points the app at it, and clears the
 * app's singletons between tests, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ServiceStub stub;

	@Before
	public void startStub() throws Exception {
		stub = new ServiceStub();
		System.setProperty("audioclass.service", stub.getServiceUrl());
	}

	@After
	public void stopStub() throws Exception {
		// lets the requests still under way land in this test, not in the next one
		final Queue<?> queue = (Queue<?>) field("com.tellevel.audioclass.http.HttpEngine", "commandQueue").get(null);
		for (int quiet = 0; quiet < 5; quiet = queue.isEmpty() ? quiet + 1 : 0) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		HttpEngine.getInstance().stop();
		ExecutorService downloads = (ExecutorService) field("com.tellevel.audioclass.utils.ThreadService", "executor").get(null);
		ThreadService.stop();
		if (downloads != null) {
			downloads.awaitTermination(10, TimeUnit.SECONDS);
		}
		for (String[] singleton : new String[][] { { "database.DataBaseUtil", "dbHelper" },
				{ "database.CourseDBUtil", "db" }, { "database.ChapterDBUtil", "db" },
				{ "database.ImageDBUtil", "db" }, { "database.BaseCateDBUtil", "db" },
				{ "database.CourseCateDBUtil", "db" }, { "database.UserLessonDBUtil", "db" },
				{ "logic.LoginLogic", "logic" }, { "logic.RegistLogic", "logic" },
				{ "logic.CourseLogic", "logic" }, { "logic.CourseDetailLogic", "logic" },
				{ "logic.FuzzySearcLogic", "logic" }, { "logic.AudioLogic", "instance" },
				{ "common.UIEvent", "instance" }, { "common.PlayerService", "instance" },
				{ "utils.ImageDownLoad", "instance" } }) {
			field("com.tellevel.audioclass." + singleton[0], singleton[1]).set(null, null);
		}
		stub.stop();
	}

	private static Field field(String className, String name) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Runs the main looper until condition holds, for at most ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Opens the activity that from has just started, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Registers email with the stand-in through RegistLogic and stores it as the signed-in user. */
	protected UserAgent signIn(String email) throws Exception {
		final String[] reply = new String[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = (String) msg.obj;
			}
		};
		RegistLogic.getLogic().regist(email, "secret1", "13800000000", Message.obtain(handler));
		waitFor(() -> reply[0] != null);
		RegistLogic.getLogic().registOnResult(reply[0]);
		RegistLogic.getLogic().savePwd("secret1");
		return PreferenceUtil.getUserAgent();
	}
}
