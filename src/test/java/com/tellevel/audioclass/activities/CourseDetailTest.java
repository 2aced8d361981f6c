/*
 * Tests CourseDetail. Each test signs in, builds the screen from an intent filled by
 * formatDetailData and waits for its chapter list to load before acting. A chapter tap is checked
 * through the intent it queues. Free or bought chapters lead to AudioPlayer and unpaid ones lead
 * to Toll. The payment flow is then followed one activity at a time with next. Course 2 has four
 * chapters, with lesson ids starting at 201.
 */
package com.tellevel.audioclass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tellevel.audioclass.AppTestCase;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.logic.BrowsingRecordLogic;
import com.tellevel.audioclass.logic.CourseLogic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CourseDetailTest extends AppTestCase {

	/**
	 * Does not wait for anything, because callers wait on the chapter list themselves.
	 */
	private CourseDetail open(long courseId) throws Exception {
		Course course = new Course();
		course.courseId = courseId;
		Intent intent = new Intent();
		CourseLogic.getLogic().formatDetailData(intent, course);
		return Robolectric.buildActivity(CourseDetail.class, intent).setup().get();
	}

	/**
	 * Inflates a new row through the adapter with no recycled view. This works only while the row
	 * view itself is a TextView.
	 */
	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	@Test
	public void showsChaptersAndAddsTheCourseToFavourites() throws Exception {
		UserAgent user = signIn("dan@example.com");
		CourseDetail page = open(2);
		final ListView list = (ListView) page.findViewById(R.id.coursedetail_list);
		waitFor(() -> list.getCount() == 4);
		assertEquals("商务英语", ((TextView) page.findViewById(R.id.coursedetail_title)).getText().toString());
		assertEquals("分类：语言学习", ((TextView) page.findViewById(R.id.coursedetail_cate)).getText().toString());
		// Each row shows the duration, then the chapter name, then the price tag. Chapter 1 runs
		// 05:00 and is free, and chapter 2 costs 2.0.
		assertEquals("05:00第1讲(免费)", row(list, 0));
		assertEquals("06:00第2讲(2.0元)", row(list, 1));
		// Opening the page has stored exactly one browsing record for this user.
		assertEquals(1, new BrowsingRecordLogic().getBrowsingRecordsList(user.userID).size());

		page.findViewById(R.id.coursedetail_add_collect).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Adding a favourite needs the dialog's positive button, and the success toast appears
		// only after the add has completed.
		waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// A new CourseDetail for the same course must load the saved favourite and show the
		// have_add_collect icon.
		CourseDetail again = open(2);
		final ImageView collect = (ImageView) again.findViewById(R.id.coursedetail_add_collect);
		waitFor(() -> shadowOf(collect.getDrawable()).getCreatedFromResId() == R.drawable.have_add_collect);
	}

	@Test
	public void onlyFreeOrBoughtChaptersPlay() throws Exception {
		UserAgent user = signIn("eve@example.com");
		// Lesson 203 of course 2 is marked as bought before the page loads, so row 2 carries the
		// bought tag.
		stub.recordPurchase(user.userID, 2, 203);
		CourseDetail page = open(2);
		final ListView list = (ListView) page.findViewById(R.id.coursedetail_list);
		waitFor(() -> list.getCount() == 4);
		assertEquals("07:00第3讲(已购买)", row(list, 2));
		page.onLessonClicked(0);
		assertEquals(AudioPlayer.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// A bought chapter also opens AudioPlayer, and the lesson id can be read back from the
		// intent with parseAudioLessonID.
		page.onLessonClicked(2);
		Intent bought = shadowOf(page).getNextStartedActivity();
		assertEquals(AudioPlayer.class.getName(), bought.getComponent().getClassName());
		assertEquals(203, CourseLogic.getLogic().parseAudioLessonID(bought));
		page.onLessonClicked(1);
		Intent unpaid = shadowOf(page).getNextStartedActivity();
		// The unpaid lesson 202 goes to Toll instead, with its id in the extra "simple".
		assertEquals(Toll.class.getName(), unpaid.getComponent().getClassName());
		assertEquals(202, unpaid.getLongExtra("simple", 0));
	}

	@Test
	public void anUnknownCourseSaysSo() throws Exception {
		signIn("fay@example.com");
		// Course 99 does not exist, so hide_info ends up showing the no_course string.
		final CourseDetail page = open(99);
		waitFor(() -> page.getString(R.string.no_course).equals(
				((TextView) page.findViewById(R.id.hide_info)).getText().toString()));
	}

	@Test
	public void buyingAChapterGoesThroughPaymentToResult() throws Exception {
		signIn("gus@example.com");
		CourseDetail page = open(2);
		final ListView list = (ListView) page.findViewById(R.id.coursedetail_list);
		waitFor(() -> list.getCount() == 4);
		page.onLessonClicked(1);
		Toll toll = next(page, Toll.class);
		toll.findViewById(R.id.toll_button).performClick();
		// toll_button opens Charges, and cancle_button only finishes that Charges.
		Charges whole = next(toll, Charges.class);
		whole.findViewById(R.id.cancle_button).performClick();
		assertTrue(whole.isFinishing());
		toll.findViewById(R.id.simple_button).performClick();
		Charges charges = next(toll, Charges.class);
		charges.findViewById(R.id.ok_button).performClick();
		// Pressing ok before a payment method is chosen leaves Charges open. After paypal_button
		// is checked, ok leads to LoginWebView.
		assertFalse(charges.isFinishing());
		((RadioButton) charges.findViewById(R.id.paypal_button)).setChecked(true);
		charges.findViewById(R.id.ok_button).performClick();
		LoginWebView web = next(charges, LoginWebView.class);
		WebView view = (WebView) web.findViewById(R.id.login_web_view);
		// Reporting 100 percent progress to the WebChromeClient and idling the looper prepares the
		// page. A touch then moves on to Result.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Result result = next(web, Result.class);
		// Result names the course that the bought chapter belongs to.
		assertEquals("您购买的章节所属课程：《商务英语》",
				((TextView) result.findViewById(R.id.simple_text)).getText().toString());
		result.findViewById(R.id.return_button).performClick();
		assertTrue(result.isFinishing());
	}
}
