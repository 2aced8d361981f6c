/*
 * Tests the favourites, history and account screens. Data is seeded through the app's logic
 * classes or the stub's recordPurchase. Each screen is then built and checked through its list
 * adapters, its dialogs and menu items clicked by id. Deleting works on rows whose checkbox has
 * been ticked, and reopening a screen confirms that the change was stored.
 */
package com.tellevel.audioclass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.audioclass.AppTestCase;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PreferenceUtil;
import com.tellevel.audioclass.entity.BrowsingRecorde;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.entity.ListeningRecorde;
import com.tellevel.audioclass.entity.UserAgent;
import com.tellevel.audioclass.logic.BrowsingRecordLogic;
import com.tellevel.audioclass.logic.CourseDetailLogic;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.logic.ListeningRecordLogic;
import com.tellevel.audioclass.logic.PurchaseRecordsLogic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RecordsTest extends AppTestCase {

	/**
	 * These are the menu item ids that clickMenuItem looks up: one deletes the checked rows and
	 * one checks every row.
	 */
	private static final int DELETE = 2, CHECK_ALL = 3;

	/**
	 * Adds a favourite through CourseDetailLogic and waits until its callback message is handled
	 * on the main looper. The one-element array gives the anonymous Handler a flag it can set and
	 * the lambda can read, since captured locals must be effectively final.
	 */
	private void collect(long courseId) throws Exception {
		final boolean[] done = new boolean[1];
		Course course = new Course();
		course.courseId = courseId;
		CourseDetailLogic.getLogic().addCollection(course, Message.obtain(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The flag is set whatever the message carries, so the wait ends once any reply
				// comes back.
				done[0] = true;
			}
		}));
		waitFor(() -> done[0]);
	}

	@Test
	public void favouritesListOpenAndDelete() throws Exception {
		signIn("kim@example.com");
		collect(2);
		collect(9);
		CollectionClip clip = Robolectric.buildActivity(CollectionClip.class).setup().get();
		final ListView list = (ListView) clip.findViewById(R.id.favorites_list_show);
		waitFor(() -> list.getCount() == 2);
		// Row 0 is course 9, the one added second, and row 1 opens course 2, so the newer
		// favourite is listed first.
		assertEquals("论语选读", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.favorites_book_name)).getText().toString());
		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(clip).getNextStartedActivity();
		assertEquals(2, CourseLogic.getLogic().parseDetailData(intent).courseId);

		shadowOf(clip).clickMenuItem(DELETE);
		// With nothing checked, DELETE only shows a toast and the list keeps both rows.
		assertEquals("请至少选择一项", ShadowToast.getTextOfLatestToast());
		// Ticking the box on a row view built outside the list still counts, which means the
		// checked state is kept with the adapter's data.
		list.getAdapter().getView(0, null, list).findViewById(R.id.favorites_item_check).performClick();
		shadowOf(clip).clickMenuItem(DELETE);
		// The row goes away at once. The reopened screen below shows that only course 2 was left
		// in storage.
		assertEquals(1, list.getCount());
		CollectionClip reopened = Robolectric.buildActivity(CollectionClip.class).setup().get();
		final ListView left = (ListView) reopened.findViewById(R.id.favorites_list_show);
		waitFor(() -> left.getCount() == 1 && "商务英语".equals(((TextView) left.getAdapter()
				.getView(0, null, left).findViewById(R.id.favorites_book_name)).getText().toString()));
		// CHECK_ALL ticks the one remaining row.
		shadowOf(reopened).clickMenuItem(CHECK_ALL);
		assertTrue(((CheckBox) left.getAdapter().getView(0, null, left).findViewById(R.id.favorites_item_check)).isChecked());
	}

	@Test
	public void historyShowsBothTabsNewestFirstAndOpensThem() throws Exception {
		UserAgent user = signIn("lea@example.com");
		// Seeds listening records for lessons 101 and 102 of book 1, and one browsing record for
		// book 5.
		for (long lesson = 101; lesson <= 102; lesson++) {
			ListeningRecorde record = new ListeningRecorde();
			record.userId = user.userID;
			record.bookId = 1;
			record.lessonId = lesson;
			record.lessonName = "第" + (lesson - 100) + "讲";
			record.listeningBookName = "英语口语入门";
			record.listeningBookSection = lesson - 100;
			new ListeningRecordLogic().insertListeningRecord(record);
		}
		BrowsingRecorde browsed = new BrowsingRecorde();
		browsed.userId = user.userID;
		browsed.bookId = 5;
		browsed.browsingBookName = "高效沟通";
		new BrowsingRecordLogic().insertBrowsingRecord(browsed);

		HistoryRecord page = Robolectric.buildActivity(HistoryRecord.class).setup().get();
		ListView list = (ListView) page.findViewById(R.id.record_list_show);
		// The screen opens on the listening tab, and its two rows are there without waiting.
		assertEquals(2, list.getCount());
		// Row 0 is lesson 102, the record inserted last. It combines the section number and the
		// lesson name.
		assertEquals("第 2 节  第2讲", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.history_chapters)).getText().toString());
		list.performItemClick(null, 0, 0);
		Intent listen = shadowOf(page).getNextStartedActivity();
		assertEquals(AudioPlayer.class.getName(), listen.getComponent().getClassName());
		// Tapping a listening row reopens the player on that lesson.
		assertEquals(102, CourseLogic.getLogic().parseAudioLessonID(listen));

		// This button switches the same ListView over to the browsing records.
		page.findViewById(R.id.browse_record_img).performClick();
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(5, CourseLogic.getLogic().parseDetailData(shadowOf(page).getNextStartedActivity()).courseId);
		// Ticking and deleting the single browsing row leaves the list empty.
		list.getAdapter().getView(0, null, list).findViewById(R.id.record_item_check).performClick();
		shadowOf(page).clickMenuItem(DELETE);
		assertEquals(0, list.getCount());
	}

	/**
	 * The screen shows this toast once purchase records have been updated. Waiting for it means
	 * callers see the purchases the stub just recorded.
	 */
	private AccountManagementing account() throws Exception {
		final AccountManagementing page = Robolectric.buildActivity(AccountManagementing.class).setup().get();
		waitFor(() -> "购买记录已更新".equals(ShadowToast.getTextOfLatestToast()));
		return page;
	}

	@Test
	public void accountShowsPurchasesAndChangesPhone() throws Exception {
		UserAgent user = signIn("max@example.com");
		// Two purchases: course 2 with lesson id 0, and lesson 402 of course 4.
		stub.recordPurchase(user.userID, 2, 0);
		stub.recordPurchase(user.userID, 4, 402);
		AccountManagementing page = account();
		assertEquals("注册邮箱：max@example.com", ((TextView) page.findViewById(R.id.account_main_email)).getText().toString());
		ListView list = (ListView) page.findViewById(R.id.account_main_purchase);
		assertEquals(2, list.getCount());
		assertEquals("￥ 12.5", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.buy_price)).getText().toString());
		// Row 0 opens course 4 and row 1 opens course 2, so the purchase recorded later comes
		// first.
		list.performItemClick(null, 0, 0);
		assertEquals(4, CourseLogic.getLogic().parseDetailData(shadowOf(page).getNextStartedActivity()).courseId);
		list.performItemClick(null, 1, 1);
		assertEquals(2, CourseLogic.getLogic().parseDetailData(shadowOf(page).getNextStartedActivity()).courseId);
		// a reply with an error code and no history keeps the purchases stored here
		PurchaseRecordsLogic purchases = new PurchaseRecordsLogic();
		purchases.contrl(Message.obtain(null, 2, "{\"code\":1,\"message\":\"用户不存在\"}"), user.userID);
		assertEquals(2, purchases.findPurchaseRecords(user.userID).size());

		page.findViewById(R.id.account_main_peferct_info).performClick();
		// The dialog's other views are reached through the root view of the phone field.
		EditText phone = (EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.add_phone_info);
		phone.setText("12345");
		phone.getRootView().findViewById(R.id.perfect_ok).performClick();
		// The five-digit 12345 fails the format check and sets an error on the field.
		assertEquals("手机号码格式不正确", phone.getError().toString());
		phone.setText("13912345678");
		phone.getRootView().findViewById(R.id.perfect_ok).performClick();
		final TextView mobile = (TextView) page.findViewById(R.id.account_main_mobile);
		// The eleven-digit number is accepted. It shows on the page and is saved into the stored
		// UserAgent.
		waitFor(() -> "手机号码：13912345678".equals(mobile.getText().toString()));
		assertEquals("13912345678", PreferenceUtil.getUserAgent().phone);
	}

	@Test
	public void passwordChangeChecksItsFieldsThenSignsOut() throws Exception {
		signIn("ned@example.com");
		AccountManagementing page = account();
		page.findViewById(R.id.account_main_pwd_change).performClick();
		final EditText old = (EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.usermng_main_changpsd_oldps_content);
		View dialog = old.getRootView();
		EditText fresh = (EditText) dialog.findViewById(R.id.usermng_main_changpsd_newpsd_content);
		EditText confirm = (EditText) dialog.findViewById(R.id.usermng_main_changpsd_confirmpsd_content);
		// Submitting empty fields flags the old password first.
		dialog.findViewById(R.id.usermng_main_changepsd_ok).performClick();
		assertEquals("旧密码不能为空", old.getError().toString());
		old.setText("wrong1");
		fresh.setText("secret2");
		confirm.setText("secret3");
		dialog.findViewById(R.id.usermng_main_changepsd_ok).performClick();
		// When the new and confirm fields differ, the error goes on the confirm field.
		assertEquals("新密码与确认密码不一致", confirm.getError().toString());
		confirm.setText("secret2");
		dialog.findViewById(R.id.usermng_main_changepsd_ok).performClick();
		// wrong1 is turned down only after a reply comes back, which is why the test waits for the
		// error.
		waitFor(() -> old.getError() != null && "旧密码错误".equals(old.getError().toString()));
		old.setText("secret1");
		// With secret1 the change goes through: the page finishes and the stored account becomes
		// null.
		dialog.findViewById(R.id.usermng_main_changepsd_ok).performClick();
		waitFor(page::isFinishing);
		assertNull(PreferenceUtil.getUserAgent().account);
	}

	@Test
	public void logoutForgetsTheUser() throws Exception {
		signIn("oli@example.com");
		AccountManagementing page = account();
		page.findViewById(R.id.account_main_user_cancellation).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmed logout finish the page and clear the stored account.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
		assertNull(PreferenceUtil.getUserAgent().account);
	}
}
