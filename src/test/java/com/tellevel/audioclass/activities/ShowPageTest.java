package com.tellevel.audioclass.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.audioclass.AppTestCase;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.widget.AnimateGallery;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShowPageTest extends AppTestCase {

	@Test
	public void adsLoadWithImagesAndOpenTheirCourse() throws Exception {
		signIn("ben@example.com");
		ShowPage page = Robolectric.buildActivity(ShowPage.class).setup().get();
		final AnimateGallery gallery = (AnimateGallery) page.findViewById(R.id.viewflipper);
		waitFor(() -> gallery.getAdapter() != null);
		assertEquals(3, gallery.getAdapter().getCount());
		// the stand-in's pictures are 120 by 90; shown reflected, a fifth taller
		waitFor(() -> ((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(0, null, gallery))
				.getDrawable()).getBitmap().getWidth() == 120);
		assertEquals(108, ((BitmapDrawable) ((ImageView) gallery.getAdapter().getView(0, null, gallery))
				.getDrawable()).getBitmap().getHeight());
		assertEquals("商务英语：职场必备", ((TextView) page.findViewById(R.id.viewflipper_text)).getText().toString());
		gallery.performItemClick(null, 2, 2);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(CourseDetail.class.getName(), intent.getComponent().getClassName());
		assertEquals(9, CourseLogic.getLogic().parseDetailData(intent).courseId);
	}
}
