/*
 * Tests the start screen's ad gallery, the popup menu CourseList opens from its options panel, and
 * the prompt that the back key raises. Each test signs in, builds the activity with setup and
 * drives it through adapters, the menu grid and dialogs.
 */
package com.tellevel.audioclass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellevel.audioclass.AppTestCase;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.widget.AnimateGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShowPageTest extends AppTestCase {

	@Test
	public void adsLoadWithImagesAndOpenTheirCourse() throws Exception {
		signIn("ben@example.com");
		ShowPage page = Robolectric.buildActivity(ShowPage.class).setup().get();
		final AnimateGallery gallery = (AnimateGallery) page.findViewById(R.id.viewflipper);
		// The adapter is set only once the ads have loaded, and there are three of them.
		waitFor(() -> gallery.getAdapter() != null);
		assertEquals(3, gallery.getAdapter().getCount());
		// the stand-in's pictures are 120 by 90; shown reflected, a fifth taller
		waitFor(() -> ((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(0, null, gallery))
				.getDrawable()).getBitmap().getWidth() == 120);
		// 90 × 1.2 = 108, so the bitmap height includes a reflection one fifth the picture's
		// height.
		assertEquals(108, ((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(0, null, gallery))
				.getDrawable()).getBitmap().getHeight());
		// The caption of the first ad.
		assertEquals("商务英语：职场必备", ((TextView) page.findViewById(R.id.viewflipper_text)).getText().toString());
		// The third ad opens course 9.
		gallery.performItemClick(null, 2, 2);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(CourseDetail.class.getName(), intent.getComponent().getClassName());
		assertEquals(9, CourseLogic.getLogic().parseDetailData(intent).courseId);
	}

	@Test
	public void theMenuOpensEachOtherScreen() throws Exception {
		signIn("tia@example.com");
		CourseList page = Robolectric.buildActivity(CourseList.class).setup().get();
		// onMenuOpened is called directly, and the shown PopupWindow is then fetched from the
		// application's shadow.
		page.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.menu_grid);
		assertEquals(5, grid.getCount());
		grid.performItemClick(null, 0, 0);
		// Item 0 starts no activity.
		assertNull(shadowOf(page).getNextStartedActivity());
		grid.performItemClick(null, 4, 4);
		// Item 4 opens AboutUs and also finishes CourseList.
		AboutUs about = next(page, AboutUs.class);
		assertTrue(page.isFinishing());
		assertEquals(about.getString(R.string.aboutingus), ((TextView) about.findViewById(R.id.content)).getText().toString());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		signIn("uma@example.com");
		ShowPage page = Robolectric.buildActivity(ShowPage.class).setup().get();
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key alone only shows the dialog. Accepting it and idling the looper is what
		// finishes the page.
		assertFalse(page.isFinishing());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isFinishing());
	}
}
