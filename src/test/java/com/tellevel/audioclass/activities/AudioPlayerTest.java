/*
 * Tests AudioPlayer by going through CourseDetail the same way a user does. play registers a 60 s
 * track for each chapter, opens the course's detail screen and taps a chapter. It then builds
 * AudioPlayer from the intent that tap queued. The tests move playback forward by advancing the
 * main looper's clock. They read the player's state from the PlayerService singleton and, through
 * reflection, from its private MediaPlayer, and they read saved positions back through
 * ListeningRecordLogic. Lesson ids are courseId * 100 + n, so course 1's three chapters are
 * lessons 101 to 103.
 */
package com.tellevel.audioclass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellevel.audioclass.AppTestCase;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PlayerService;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.ListeningRecorde;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.logic.ListeningRecordLogic;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class AudioPlayerTest extends AppTestCase {

	/**
	 * Each test sets this with signIn, and its userID selects the listening records that are read
	 * back.
	 */
	private UserAgent user;

	/**
	 * Opens the zero-based chapter index of course 1, which is registered with three chapters.
	 */
	private ActivityController<AudioPlayer> play(int index) throws Exception {
		return play(1, 3, index);
	}

	/** Opens chapter index of a course from its CourseDetail, the stand-in's audio lasting 60 s. */
	private ActivityController<AudioPlayer> play(long courseId, final int chapters, int index) throws Exception {
		// For course 2 with four chapters this loop runs over ids 201 to 204. Each URL gets a
		// MediaInfo with a 60 000 ms duration and a 0 ms preparation delay.
		for (long id = courseId * 100 + 1; id <= courseId * 100 + chapters; id++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stub.getBaseUrl() + "/audio/" + id + ".wav"),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		Course course = new Course();
		course.courseId = courseId;
		Intent intent = new Intent();
		// Only courseId is set, and formatDetailData packs the course into the intent that
		// CourseDetail reads.
		CourseLogic.getLogic().formatDetailData(intent, course);
		final CourseDetail detail = Robolectric.buildActivity(CourseDetail.class, intent).setup().get();
		// The test waits until the list holds exactly the registered number of chapters, because
		// clicking earlier would index into a list that is still empty.
		waitFor(() -> detail.findViewById(R.id.coursedetail_list) != null
				&& ((android.widget.ListView) detail.findViewById(R.id.coursedetail_list)).getCount() == chapters);
		// Robolectric records the started activity instead of launching it. The queued intent is
		// taken from the shadow and used to build AudioPlayer by hand.
		detail.onLessonClicked(index);
		final ActivityController<AudioPlayer> player = Robolectric.buildActivity(AudioPlayer.class,
				shadowOf(detail).getNextStartedActivity()).setup();
		// The player counts as ready once the now-playing label has text and the shared
		// PlayerService reports that it is playing.
		waitFor(() -> text(player.get(), R.id.now_play).length() > 0 && PlayerService.getInstance().isPlaying());
		return player;
	}

	private static String text(AudioPlayer player, int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	@Test
	public void playsMovesOnAndRecordsWhereItStopped() throws Exception {
		user = signIn("hal@example.com");
		ActivityController<AudioPlayer> controller = play(0);
		AudioPlayer player = controller.get();
		assertEquals(View.VISIBLE, player.findViewById(R.id.ctrl_buttons).getVisibility());
		assertEquals("当前课件:第1讲  下一课件:第2讲.", text(player, R.id.now_play));
		// This is six simulated seconds of a 60 s track. The seek bar check below allows 10 give
		// or take 2, which matches a 0 to 100 scale: 6 / 60 × 100 = 10.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(10, ((SeekBar) player.findViewById(R.id.seekBar)).getProgress(), 2);
		// This is the 60 000 ms duration formatted as hours, minutes and seconds.
		assertEquals("00:01:00", text(player, R.id.total_time));

		// chapter 1 ends on its own and chapter 2 follows
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
		// 6 + 55 = 61 s runs past the 60 s end, so completion has already switched the label to
		// chapter 2.
		assertEquals("当前课件:第2讲  下一课件:第3讲.", text(player, R.id.now_play));
		waitFor(() -> PlayerService.getInstance().isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		player.findViewById(R.id.next_button).performClick();
		// Chapter 3 is the last of three, so the next-chapter slot shows a fixed message instead
		// of a chapter name.
		assertEquals("当前课件:第3讲  下一课件:课件不存在.", text(player, R.id.now_play));
		waitFor(() -> PlayerService.getInstance().isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Records are read only after pause, stop and destroy have all run.
		controller.pause().stop().destroy();

		List<ListeningRecorde> records = new ListeningRecordLogic().getListeningRecordsList(user.userID);
		// There is one record for each chapter heard. Row 0 is lesson 103, the last one played,
		// and its position reflects the 3 s it ran.
		assertEquals(3, records.size());
		assertEquals(103, records.get(0).lessonId);
		assertTrue(records.get(0).currentPosition >= 2000);
		// Each lesson's play count at the stub must reach exactly 1. These counts arrive later,
		// which is why the test waits.
		waitFor(() -> stub.statistics(101) == 1 && stub.statistics(102) == 1 && stub.statistics(103) == 1);
	}

	@Test
	public void resumesWhereTheChapterWasLeft() throws Exception {
		user = signIn("ivy@example.com");
		ActivityController<AudioPlayer> first = play(1);
		// Lesson 102 plays for 5 s. The check below allows a second of slack, so the saved
		// position only has to be at least 4000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		first.pause().stop().destroy();
		int left = new ListeningRecordLogic().getLastRecordTime(user.userID, 1, 102);
		assertTrue(left >= 4000);
		// Reopening the same chapter must seek the new MediaPlayer to at least the saved position.
		play(1);
		assertTrue(PlayerService.getInstance().getDuration() == 60000);
		MediaPlayer media = (MediaPlayer) getField(PlayerService.getInstance(), "player");
		assertTrue(media.getCurrentPosition() >= left);
	}

	@Test
	public void aRingingCallPausesAndIdleResumes() throws Exception {
		user = signIn("jon@example.com");
		ActivityController<AudioPlayer> controller = play(0);
		AudioPlayer player = controller.get();
		TelephonyManager tm = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow tells registered PhoneStateListeners about the new call state right away, so
		// the pause can be checked without idling the looper.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
		assertTrue(PlayerService.getInstance().isPause());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(PlayerService.getInstance().isPlaying());

		// the closed player no longer hears calls
		controller.pause().stop().destroy();
		// getListenersForFlags is not public on the shadow, so it is reached by reflection. An
		// empty result for LISTEN_CALL_STATE shows that teardown removed the player's listener.
		java.lang.reflect.Method listeners = shadowOf(tm).getClass().getDeclaredMethod("getListenersForFlags", int.class);
		listeners.setAccessible(true);
		assertFalse(((Iterable<?>) listeners.invoke(shadowOf(tm), PhoneStateListener.LISTEN_CALL_STATE)).iterator().hasNext());
	}

	@Test
	public void stopsAtEitherEndAndWillNotPlayAnUnpaidChapter() throws Exception {
		user = signIn("kit@example.com");
		// Index 2 is the last of course 1's three chapters.
		AudioPlayer last = play(2).get();
		last.findViewById(R.id.next_button).performClick();
		assertEquals("当前课程已经为最后一章，无法进入下一章节", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Previous from chapter 3 goes back to chapter 2.
		last.findViewById(R.id.previous_button).performClick();
		assertEquals("当前课件:第2讲  下一课件:第3讲.", text(last, R.id.now_play));

		// This opens course 2 with four chapters, lessons 201 to 204, starting on the first.
		AudioPlayer paid = play(2, 4, 0).get();
		paid.findViewById(R.id.previous_button).performClick();
		assertEquals("当前课程为第一章，无法进入前一章节", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Moving on to chapter 2 raises the purchase dialog. The label stays on chapter 1 and the
		// MediaPlayer keeps lesson 201 as its source.
		paid.findViewById(R.id.next_button).performClick();
		assertEquals("当前课件:第1讲  下一课件:第2讲.", text(paid, R.id.now_play));
		assertEquals("该课件需要购买后才能收听", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(DataSource.toDataSource(stub.getBaseUrl() + "/audio/201.wav"),
				shadowOf((MediaPlayer) getField(PlayerService.getInstance(), "player")).getDataSource());
	}

	/**
	 * Looks only at fields declared on the target's own class. For a field declared in a
	 * superclass, getDeclaredField throws NoSuchFieldException.
	 */
	private static Object getField(Object target, String name) throws Exception {
		java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
