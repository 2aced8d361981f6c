/*
 * Tests CourseList and the FuzzySearch screen it launches. Opening the list loads a first page of
 * ten courses. Two side lists filter by cost and by category, and an idle scroll at the last row
 * fetches the next page. Rows are read by inflating new views through the adapter, and taps are
 * checked through the intent each one queues. Whether a row's image is a LayerDrawable is used to
 * tell the first cost filter's rows apart from a course priced at 0.5.
 */
package com.tellevel.audioclass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.audioclass.AppTestCase;
import com.tellevel.audioclass.R;
import com.tellevel.audioclass.database.ImageDBUtil;
import com.tellevel.audioclass.dialog.SearchDialog;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.logic.CourseLogic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CourseListTest extends AppTestCase {

	/**
	 * Signs in and waits for exactly ten rows, which is the first page.
	 */
	private CourseList open() throws Exception {
		signIn("cat@example.com");
		CourseList page = Robolectric.buildActivity(CourseList.class).setup().get();
		final ListView list = (ListView) page.findViewById(R.id.courselist_list);
		waitFor(() -> list.getCount() == 10);
		return page;
	}

	private static ImageView image(ListView list, int position) {
		return (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.courselist_list_image);
	}

	@Test
	public void filtersByCostAndCategoryAndOpensACourse() throws Exception {
		CourseList page = open();
		final ListView list = (ListView) page.findViewById(R.id.courselist_list);
		ListView costs = (ListView) page.findViewById(R.id.cost_category_slide_content);
		ListView cates = (ListView) page.findViewById(R.id.course_category_slide_content);
		// Four categories have loaded.
		assertEquals(4, cates.getCount());
		// The arguments are (view, position, id), so this picks cost entry 1, which narrows the
		// list to 5 courses. The first of those shows a LayerDrawable image.
		costs.performItemClick(null, 1, 1);
		waitFor(() -> list.getCount() == 5);
		waitFor(() -> image(list, 0).getDrawable() instanceof LayerDrawable);
		// Category entry 2 leaves a single course, whose intent reads back as course 6.
		cates.performItemClick(null, 2, 2);
		waitFor(() -> list.getCount() == 1);
		assertEquals("时间管理", ((Course) list.getItemAtPosition(0)).name);
		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(CourseDetail.class.getName(), intent.getComponent().getClassName());
		assertEquals(6, CourseLogic.getLogic().parseDetailData(intent).courseId);
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		CourseList page = open();
		final ListView list = (ListView) page.findViewById(R.id.courselist_list);
		// Laying the list out 100 000 px tall puts all ten rows on screen, so
		// getLastVisiblePosition returns 9, the last index.
		list.measure(0, 0);
		list.layout(0, 0, 480, 100000);
		assertEquals(9, list.getLastVisiblePosition());
		// No real scroll happened, so the listener is called directly with an idle state. With the
		// last row visible, it loads the next page: 10 rows become 18, so page two held 8.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getCount() == 18);
	}

	@Test
	public void aCachedPriceUnderOneIsNotFree() throws Exception {
		CourseList page = open();
		final ListView list = (ListView) page.findViewById(R.id.courselist_list);
		costsFilter(page, 2);
		waitFor(() -> list.getCount() == 6);
		int writing = -1;
		// If no course has this name, writing stays at -1 and the lookup that follows fails the
		// test.
		for (int i = 0; i < list.getCount(); i++) {
			if (((Course) list.getItemAtPosition(i)).name.equals("职场写作")) {
				writing = i;
			}
		}
		assertEquals(0.5, ((Course) list.getItemAtPosition(writing)).price, 0);
		final Course course = (Course) list.getItemAtPosition(writing);
		// Waits until ImageDBUtil holds the picture for this course's imageUrl, so the row is
		// drawn from that cache.
		waitFor(() -> ImageDBUtil.getDB().findByUrl(course.imageUrl).length() > 0);
		// A price of 0.5 must not get the LayerDrawable image that the rows under cost entry 1
		// show.
		assertFalse(image(list, writing).getDrawable() instanceof LayerDrawable);
	}

	private static void costsFilter(CourseList page, int position) {
		((ListView) page.findViewById(R.id.cost_category_slide_content)).performItemClick(null, position, position);
	}

	@Test
	public void searchListsMatchesOrSaysThereAreNone() throws Exception {
		signIn("cat@example.com");
		// searches before the course categories have arrived
		CourseList page = Robolectric.buildActivity(CourseList.class).create().get();
		assertEquals(0, ((ListView) page.findViewById(R.id.course_category_slide_content)).getCount());
		page.onSearchButtonClicked(null);
		SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
		dialog.setText("语");
		// The dialog's text goes into the intent that FuzzySearch is built from.
		page.onSearchDialogButtonClicked();
		Intent intent = shadowOf(page).getNextStartedActivity();
		FuzzySearch search = Robolectric.buildActivity(FuzzySearch.class, intent).setup().get();
		final ListView found = (ListView) search.findViewById(R.id.fuzzy_search_list);
		waitFor(() -> found.getCount() == 10);
		// This is the same tall layout and direct idle scroll as the paging test, so a second page
		// of matches is loaded.
		found.measure(0, 0);
		found.layout(0, 0, 480, 100000);
		shadowOf(found).getOnScrollListener().onScrollStateChanged(found, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> found.getCount() > 10);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < found.getCount(); i++) {
			names.append(((Course) found.getItemAtPosition(i)).name).append(' ');
		}
		// Eleven matches in the order the results arrived across both pages.
		assertEquals("英语口语入门 商务英语 日语五十音 法语基础 论语选读 德语入门 韩语入门 俄语基础 西班牙语基础 意大利语入门 粤语会话 ",
				names.toString());
		found.performItemClick(null, 1, 1);
		assertEquals(CourseDetail.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		// The same dialog is reused. A query with no matches leaves the list alone and shows the
		// prompt with the query quoted.
		dialog.setText("量子");
		page.onSearchDialogButtonClicked();
		final FuzzySearch none = Robolectric.buildActivity(FuzzySearch.class, shadowOf(page).getNextStartedActivity()).setup().get();
		waitFor(() -> none.findViewById(R.id.fuzzy_search_prompt).getVisibility() == View.VISIBLE);
		assertEquals("没有找到与\"量子\"相关的课程", ((TextView) none.findViewById(R.id.fuzzy_search_prompt)).getText().toString());
	}
}
