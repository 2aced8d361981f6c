/*
 * Shows paged fuzzy search results for courses, with the request and title driven by the launching
 * intent through the FuzzySearcLogic singleton. onResumeInternet registers a handler, fires the
 * first search and attaches a fresh FilterAdapter; scrolling to the last row while idle asks for
 * the next page. Each reply reaches the handler as MSG_FUZZY_SEARCH, is parsed by the logic,
 * appended to the adapter's list, and clears isRequestNext so another page may be requested.
 * Tapping a row opens CourseDetail for that course.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.UIEvent;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.logic.FuzzySearcLogic;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 实现课程的模糊搜索
 */
public class FuzzySearch extends BaseActivity {

    private static final String TAG = "FuzzySearch";
    /**
     * Keeps the scroll listener from being attached again on later resumes.
     */
    private boolean setScrollListener = true;
    /**
     * True while a search or next-page request is pending; it blocks further page requests until a
     * reply clears it.
     */
    private boolean isRequestNext = false;


    private ListView fuzzyListView;
    private FilterAdapter adapter;

    private ProgressBar progressBar;
    private TextView title;
    private TextView prompt;
    private final boolean LOG = true;

    @Override
    public void onPreInternet(Bundle savedInstanceState) {
        setContentView(R.layout.fuzzy_search_list);
        initView();
        initData();
    }

    private void initView() {
        progressBar = (ProgressBar) findViewById(R.id.fuzzy_search_progress);
        title = (TextView) findViewById(R.id.fuzzy_search_title);
        title.setText(FuzzySearcLogic.getLogic().getTitle(getIntent()));
        fuzzyListView = (ListView) findViewById(R.id.fuzzy_search_list);
        prompt = (TextView) findViewById(R.id.fuzzy_search_prompt);
    }

    private void initData() {
        setScrollListener = true;
        isRequestNext = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }


    @Override
    public void onResumeInternet() {
        fuzzySearchHandler = new FuzzySearchHandler();
        UIEvent.getInstance().register(fuzzySearchHandler);
        // The message targets fuzzySearchHandler with MSG_FUZZY_SEARCH, so the reply comes back
        // through handleMessage below.
        FuzzySearcLogic.getLogic().startSearch(getIntent(),
                Message.obtain(fuzzySearchHandler, MSG_FUZZY_SEARCH));
        // Set right after the first request so a scroll before it returns cannot also fire
        // nextPage.
        isRequestNext = true;
        // Each resume starts from an empty list, and every reply is appended to this list in
        // fuzzySearchOnResult.
        adapter = new FilterAdapter(this, new ArrayList<Course>());
        fuzzyListView.setAdapter(adapter);
        setScrollListener();
        setItemClickListener();
    }

    private void setScrollListener() {
        if (setScrollListener) {
            fuzzyListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Fires only when scrolling settles with the last row visible: for 20
                        // rows, a last visible position of 19 triggers a request.
                        if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                            requestNextPage();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // do nothing
                }
            });
            setScrollListener = false;
        }
    }

    private void requestNextPage() {
        LogUtil.d(TAG, "request next page data");
        // Skipped while a request is pending, so repeated idle scrolls at the bottom send a single
        // request.
        if (!isRequestNext) {
            FuzzySearcLogic.getLogic().nextPage(
                    Message.obtain(fuzzySearchHandler, MSG_FUZZY_SEARCH));
            isRequestNext = true;
        }
    }

    private void setItemClickListener() {
        // The click listener is installed once, even though this runs on every resume.
        if (fuzzyListView.getOnItemClickListener() == null) {
            fuzzyListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            onCourseClicked(position);
                        }
                    });
        }
    }

    private void onCourseClicked(int which) {
        Intent detail = new Intent(this, CourseDetail.class);
        // The tapped course is taken from the adapter by list position and handed to CourseLogic
        // along with the intent before it is started.
        CourseLogic.getLogic().formatDetailData(detail,
                (Course) adapter.getItem(which));
        startActivity(detail);
    }

    /**
     * Both search requests send what MSG_FUZZY_SEARCH. msg.obj holds the raw result string.
     */
    private class FuzzySearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FUZZY_SEARCH:
                    fuzzySearchOnResult((String) msg.obj);
                    break;
                default:
                    LogUtil.w(TAG, "unexpected message [" + msg + "]");
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onResumeInternet.
        UIEvent.getInstance().remove(fuzzySearchHandler);
    }

    @Override
    public void updatePage() {
        // do nothing
    }

    @Override
    protected View getNowParentView() {
        return findViewById(R.id.fuzzy_search_root);
    }

    @Override
    protected Class<? extends Activity> getSonClass() {
        return this.getClass();
    }

    private FuzzySearchHandler fuzzySearchHandler;

    private final int MSG_FUZZY_SEARCH = 108;

    private void fuzzySearchOnResult(String result) {
        FuzzySearcLogic logic = FuzzySearcLogic.getLogic();
        logic.searchOnResult(result);
        if (logic.isRequestSuccess()) {
            progressBar.setVisibility(View.GONE);
            // temp is the adapter's own list, so adding to it and passing it back makes
            // setCourseList take its refresh-only branch instead of clearing the list.
            List<Course> temp = adapter.getCourseList();

            // The empty prompt appears only when this reply has no results and no rows were shown
            // before; an empty later page keeps the existing rows.
            if (logic.getResultList().size() == 0 && temp.size() == 0) {
                //没有搜索结果
                prompt.setVisibility(View.VISIBLE);
                fuzzyListView.setVisibility(View.GONE);

                prompt.setText(getString(R.string.no_search, logic.getTitle(getIntent())));
            }

            temp.addAll(logic.getResultList());
            adapter.setCourseList(temp);
        } else {
            Utils.showToast(logic.getFuzzyMessage());
        }
        // Cleared after success and failure alike, so a failed page can be requested again by
        // scrolling to the bottom.
        isRequestNext = false;
    }

    public void d(String msg) {
        this.d(msg, false);
    }

    /**
     * LOG is always true, so these helpers log whether or not always is set.
     */
    public void d(String msg, boolean always) {
        if (LOG || always) {
            LogUtil.d(TAG, msg);
        }
    }

    public void w(String msg) {
        this.w(msg, false);
    }

    public void w(String msg, boolean always) {
        if (LOG || always) {
            LogUtil.w(TAG, msg);
        }
    }

    public void e(String error) {
        this.e(error, false);
    }

    public void e(String error, boolean always) {
        if (LOG || always) {
            LogUtil.e(TAG, error);
        }
    }
}
