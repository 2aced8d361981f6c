/*
 * Plays a course's audio chapters while a WebView shows the page for the current chapter. onCreate
 * registers an AudioHandler with UIEvent, shows a loading dialog and requests the chapter data.
 * The reply comes back as an IS_COURSE_EXIST message, and AudioLogic then selects and starts the
 * chapter. Buffer, position, completion and web-page messages pass through the same handler, which
 * updates the seek bar, time labels and dialog. currentTime and totalTime hold milliseconds from
 * position messages and go to AudioLogic on chapter changes and on destroy. Touches on the WebView
 * toggle the controls, hide them on a swipe or zoom on a pinch, and phone calls pause and later
 * resume playback.
 */
package com.tellevel.audioclass.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.tellevel.audioclass.R;
import com.tellevel.audioclass.common.PlayerService;
import com.tellevel.audioclass.common.UIEvent;
import com.tellevel.audioclass.entity.Course;
import com.tellevel.audioclass.logic.AudioLogic;
import com.tellevel.audioclass.logic.CourseDetailLogic;
import com.tellevel.audioclass.logic.CourseLogic;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.text.SimpleDateFormat;

public class AudioPlayer extends Activity implements View.OnTouchListener {

    private static final String TAG = "AudioPlayer";

    /**
     * Private message code. initData puts it on the request message, and the handler routes it to
     * onCourseExist.
     */
    private static final int IS_COURSE_EXIST = 0x0301;

    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
            "HH:mm:ss");
    static {
        // Sets a zero raw offset on the time zone taken from the formatter, because format is
        // given millisecond durations, not dates.
        TIME_FORMAT.getTimeZone().setRawOffset(0);
    }

    private ImageView palyButton, palyPreviousButton, palyNextButton;

    private TextView currentTimeView, totalTimeView, chapterText;
    private WebView chapterWeb;
    private SeekBar seekBar;

    private ZoomControls zoomControls;
    private RelativeLayout ctrlButtons;
    private ProgressDialog progressDialog;
    private PhoneStatReceiver receiver;
    private Handler handler;

    private int totalTime = 0;
    private int currentTime = 0;
    /**
     * What: the `playNext` and `playPrevious` flags block a second chapter change until the next
     * position message clears them.
     */
    private boolean isflag = true;
    private boolean playNext = false;
    private boolean playPrevious = false;

    /**
     * Runs on the thread that created it in onCreate. Every case but IS_COURSE_EXIST comes from
     * UIEvent, for the handler registered there.
     */
    private class AudioHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PlayerService.MSG_BUFFER:
                onBufferUpdate(msg.arg1);
                break;
            case PlayerService.MSG_POSITION:
                onCurrentPositionChange(msg.arg1, msg.arg2);
                // A new position means a requested chapter change has taken effect, so the next
                // and previous buttons work again.
                if (playNext || playPrevious
                        || progressDialog.isShowing()) {
                    playNext = false;
                    playPrevious = false;
                }

                // The first position after loading or a chapter change also closes the loading
                // dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
            case AudioLogic.SET_WEB_PAGE:
                // A new chapter page brings the loading dialog back until the WebView reports full
                // progress or a position arrives.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
                loadWebPage((String) msg.obj);
                break;
            case PlayerService.MSG_COMPLETION:
                onPlayFinish();
                break;
            case IS_COURSE_EXIST:
                onCourseExist(msg);
                break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        // The handler must exist before initData, which takes its message from it. The dialog must
        // exist before any message arrives, because the handler calls isShowing on it.
        handler = new AudioHandler();
        UIEvent.getInstance().register(handler);
        // initView runs before initWebView because chapterWeb is assigned there.
        initView();
        initWebView();
        initProgressDialog();
        initData();
        // 设置Phone改变的监听
        if (receiver == null) {
            receiver = new PhoneStatReceiver();
        }
        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(TELEPHONY_SERVICE);
        // The listener receives call state until onDestroy unregisters it.
        tm.listen(receiver, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onDestroy() {
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Unregisters before stopping playback, so no late messages reach a finishing activity.
        UIEvent.getInstance().remove(handler);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(receiver,
                PhoneStateListener.LISTEN_NONE);
        // The listening record is taken from the last known position before stop, so the order of
        // these two calls matters.
        AudioLogic.getInstance().noteLinstionRecord(currentTime, totalTime);
        AudioLogic.getInstance().stop();
        initTimeShow();
        super.onDestroy();
    }

    private void initView() {
        palyButton = (ImageView) findViewById(R.id.play_button);
        palyPreviousButton = (ImageView) findViewById(R.id.previous_button);
        palyNextButton = (ImageView) findViewById(R.id.next_button);
        currentTimeView = (TextView) findViewById(R.id.current_time);
        totalTimeView = (TextView) findViewById(R.id.total_time);

        ctrlButtons = (RelativeLayout) findViewById(R.id.ctrl_buttons);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        chapterWeb = (WebView) findViewById(R.id.login_web_view);
        // The activity itself handles touches on the page for tap toggling, swipe hiding and pinch
        // zoom.
        chapterWeb.setOnTouchListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
        chapterText = (TextView) findViewById(R.id.now_play);

    }

    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            // Progress set from code in onCurrentPositionChange is skipped, so only a drag leads
            // to a seek.
            if (fromUser) {
                LogUtil.d(TAG, "progress" + progress);
                AudioLogic.getInstance().seekToProgress(progress);
                // The bar runs 0 to 100 here, matching the percentage that onCurrentPositionChange
                // sets. At 100 the current label shows the full length.
                if (progress >= 100) {
                    currentTime = totalTime;
                    setTextTimeShow();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            resetPlayButton();
            // Playback pauses while the thumb is dragged and resumes in onStopTrackingTouch.
            if (!AudioLogic.getInstance().isPause()) {
                AudioLogic.getInstance().pauseNowChapter();
            }
            palyButton.setBackgroundResource(R.drawable.pause);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Resumes whenever the player is paused, so dragging also restarts audio that was
            // paused before the drag began.
            if (AudioLogic.getInstance().isPause()) {
                AudioLogic.getInstance().restartNowChapter();
            }
        }

    }

    private void initWebView() {
        chapterWeb.getSettings().setJavaScriptEnabled(true);
        chapterWeb.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        chapterWeb.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Full page progress ends the loading dialog that SET_WEB_PAGE showed.
                if (progress == 100) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                super.onProgressChanged(view, progress);
            }
        });

    }

    private void initProgressDialog() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("数据载入中，请稍候！");
            // The dialog cannot be dismissed by the user. Only a position message, a fully loaded
            // page or showBuyDialog closes it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void initData() {
        Intent intent = getIntent();
        LogUtil.d(TAG, "get intent :" + intent.toString());

        if (intent != null) {
            // Both ids travel as int in arg1 and arg2, so they are narrowed from long here.
            // onCourseExist reads them back from the same message.
            long courseId = CourseLogic.getLogic().parseAudioCourseID(intent);
            long chapterId = CourseLogic.getLogic().parseAudioLessonID(intent);
            final Course course = new Course();
            course.courseId = courseId;
            Message msg = handler.obtainMessage();
            msg.what = IS_COURSE_EXIST;
            msg.arg1 = (int) courseId;
            msg.arg2 = (int) chapterId;

            // The reply is expected back on this message. onCourseExist reads the response text
            // from msg.obj.
            CourseDetailLogic.getLogic().requestChapter(msg, course);

        }
    }

    // 设置点击屏幕控制显示
    private void hideOrShowCtrlButton() {

        if (ctrlButtons.getVisibility() == View.GONE) {
            ctrlButtons.setVisibility(View.VISIBLE);
        } else {
            ctrlButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Swipe and pinch state kept between touch events. The Old values are the last pinch baseline
     * and the New values the latest two-pointer positions.
     */
    int NewX1, NewX2, NewY1, NewY2, OldX1, OldX2, OldY1, OldY2, xDown,
            yDown, xUp, yUp;
    /**
     * Set during a move and read on ACTION_UP to choose between hiding and toggling the controls.
     */
    boolean swiping;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            xDown = (int) event.getX();
            yDown = (int) event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            xUp = (int) event.getX();
            yUp = (int) event.getY();
            // A tap toggles the controls, and a swipe only hides them. The flag is then cleared
            // for the next gesture.
            if (swiping == false) {
                hideOrShowCtrlButton();
            } else {
                ctrlButtons.setVisibility(View.GONE);
                swiping = false;
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            xUp = (int) event.getX();
            yUp = (int) event.getY();

            // A swipe counts only while the controls are hidden and the vertical travel exceeds 30
            // px either way. For example, down at y=200 and move to y=250 gives 50, which counts
            // as a swipe.
            if (ctrlButtons.getVisibility() == View.GONE) {
                if ((yUp - yDown) < -30) {
                    swiping = true;
                } else if ((yUp - yDown) > 30) {
                    swiping = true;
                }
            }
        }

        switch (event.getAction()) {
        // A second finger touching down records both pointers as the pinch baseline.
        case MotionEvent.ACTION_POINTER_2_DOWN:
            if (event.getPointerCount() == 2) {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (i == 0) {
                        OldX1 = (int) event.getX(i);
                        OldY1 = (int) event.getY(i);
                    } else if (i == 1) {
                        OldX2 = (int) event.getX(i);
                        OldY2 = (int) event.getY(i);
                    }
                }
            }
            break;

        case MotionEvent.ACTION_MOVE:
            if (event.getPointerCount() == 2) {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (i == 0) {
                        NewX1 = (int) event.getX(i);
                        NewY1 = (int) event.getY(i);
                    } else if (i == 1) {
                        NewX2 = (int) event.getX(i);
                        NewY2 = (int) event.getY(i);
                    }
                }
                float disOld = (float) Math.sqrt(Math.pow(OldX2 - OldX1, 2)
                        + Math.pow(OldY2 - OldY1, 2));
                float disNew = (float) Math.sqrt(Math.pow(NewX2 - NewX1, 2)
                        + Math.pow(NewY2 - NewY1, 2));
                Log.d("onTouch", "disOld=" + disOld + "|disNew=" + disNew);
                // A change of 25 px or more zooms one step. For example, old distance 100 and new
                // 130 gives 30, so it zooms in. The baseline then moves to the new points, so
                // every further 25 px zooms again.
                if (disOld - disNew >= 25) {

                    chapterWeb.zoomOut();
                } else if (disNew - disOld >= 25) {

                    chapterWeb.zoomIn();
                }

                OldX1 = NewX1;
                OldX2 = NewX2;
                OldY1 = NewY1;
                OldY2 = NewY2;
            }
            break;
        }
        // Returning false leaves the event to the WebView, so the page still scrolls and handles
        // taps.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu key toggles the controls. Returning false keeps an options menu from showing.
        hideOrShowCtrlButton();
        return false;
    }

    public void playNow(View v) {
        resetPlayButton();
        // Toggles between pause and restart according to AudioLogic's state, not the button image.
        if (!AudioLogic.getInstance().isPause()) {
            AudioLogic.getInstance().pauseNowChapter();
            palyButton.setBackgroundResource(R.drawable.play);
        } else {
            AudioLogic.getInstance().restartNowChapter();
            palyButton.setBackgroundResource(R.drawable.pause);
        }
        LogUtil.d("TAG", "[Now]");
    }

    public void playNext(View v) {
        // Ignored while a chapter change is pending or the loading dialog is up. With
        // AUDIO_STATE_NO or NEED_BUY the flag stays set until the next position message.
        if (playNext || playPrevious || progressDialog.isShowing()) {
            return;
        }
        playNext = true;
        resetPlayButton();
        // AUDIO_STATE_OK means the chapter changed and the time display restarts, AUDIO_STATE_NO
        // means there is no next chapter, and AUDIO_STATE_NEED_BUY leads to the buy dialog.
        switch (AudioLogic.getInstance().nextChapter(currentTime, totalTime)) {
        case AudioLogic.AUDIO_STATE_OK:
            initTimeShow();
            if (AudioLogic.getInstance().isPause()) {
                palyButton.setBackgroundResource(R.drawable.pause);
            }
            showChapterText();
            LogUtil.d("TAG", "[Next]");
            break;
        case AudioLogic.AUDIO_STATE_NO:
            Utils.showToast("当前课程已经为最后一章，无法进入下一章节");
            break;
        case AudioLogic.AUDIO_STATE_NEED_BUY:
            showBuyDialog();
            break;
        default:
            showChapterText();
            break;
        }
    }

    public void playPrevious(View v) {
        // Same guard as playNext. Either flag blocks both directions.
        if (playPrevious || progressDialog.isShowing() || playNext) {
            return;
        }
        playPrevious = true;
        resetPlayButton();
        // Same result codes as in playNext. AUDIO_STATE_NO here means there is no earlier chapter.
        switch (AudioLogic.getInstance().prevChapter(currentTime, totalTime)) {
        case AudioLogic.AUDIO_STATE_OK:
            initTimeShow();
            if (AudioLogic.getInstance().isPause()) {
                palyButton.setBackgroundResource(R.drawable.pause);
            }
            showChapterText();
            LogUtil.d("TAG", "[Previous]");
            break;
        case AudioLogic.AUDIO_STATE_NO:
            Utils.showToast("当前课程为第一章，无法进入前一章节");
            break;
        case AudioLogic.AUDIO_STATE_NEED_BUY:
            showBuyDialog();
            break;
        default:
            showChapterText();
        }
    }

    /**
     * Names the chapter playing now and the one after it.
     */
    private void showChapterText() {
        chapterText.setText("当前课件:" + AudioLogic.getInstance().nowChapter_Text
                + "  下一课件:" + AudioLogic.getInstance().nextChapter_Text + ".");
    }

    private void setTextTimeShow() {
        // DateFormat.format treats the int as milliseconds, so 3723000 becomes 01:02:03 with a
        // zero offset.
        currentTimeView.setText(TIME_FORMAT.format(currentTime));
        totalTimeView.setText(TIME_FORMAT.format(totalTime));
    }

    private void initTimeShow() {
        seekBar.setProgress(0);
        currentTimeView.setText("0:00:00");
        totalTimeView.setText("0:00:00");
    }

    /**
     * Offers the course of this player for sale; the chapter that needs buying does not play.
     */
    private void showBuyDialog() {
        // The loading dialog would otherwise stay over the buy prompt, since it cannot be
        // cancelled by the user.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        new AlertDialog.Builder(this).setMessage("该课件需要购买后才能收听")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AudioPlayer.this, Toll.class);
                        // The course id is parsed again from the intent that opened this activity.
                        intent.putExtra("toll", CourseLogic.getLogic().parseAudioCourseID(getIntent()));
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private void loadWebPage(String url) {
        chapterWeb.loadUrl(url);
    }

    private void onPlayFinish() {
        resetPlayButton();
        // At the end of a chapter it moves on with zero position and length. AUDIO_STATE_NO
        // disables the play button until resetPlayButton runs again.
        switch (AudioLogic.getInstance().nextChapter(0, 0)) {
        case AudioLogic.AUDIO_STATE_OK:
            initTimeShow();
            showChapterText();
            break;
        case AudioLogic.AUDIO_STATE_NO:
            // The button stays disabled until resetPlayButton, which every position update, seek
            // drag and chapter button calls.
            palyButton.setClickable(false);
            Utils.showToast("音频到头无法点击下一首");
            break;
        case AudioLogic.AUDIO_STATE_NEED_BUY:
            showBuyDialog();
            break;
        default:
            break;
        }
        // Runs after the switch for every result, so both labels show the finished length until
        // the next position update.
        currentTime = totalTime;
        setTextTimeShow();
    }

    private void onCurrentPositionChange(int current, int total) {
        resetPlayButton();
        currentTime = current;
        totalTime = total;
        // 更新seekBar 显示
        seekBar.setProgress(currentTime * 100 / totalTime);

        setTextTimeShow();
    }

    private void resetPlayButton() {
        // Re-enables a play button disabled by onPlayFinish at the end of the course.
        if (!palyButton.isClickable()) {
            palyButton.setClickable(true);
        }
    }

    private void onBufferUpdate(int bufferProgress) {
        // The buffer value from MSG_BUFFER goes straight to the secondary bar, on the same scale
        // as progress.
        seekBar.setSecondaryProgress(bufferProgress);
    }

    /**
     * If the course request fails, the activity closes. So does AUDIO_STATE_NO from setNowChapter.
     * Only AUDIO_STATE_OK starts playback.
     */
    private void onCourseExist(Message msg) {
        final Course course = new Course();
        // arg1 holds the course id narrowed in initData. requestOnResult parses the response text
        // and isRequeseSuccess reports its outcome.
        course.courseId = msg.arg1;
        CourseDetailLogic.getLogic().requestOnResult((String) msg.obj, course);
        if (CourseDetailLogic.getLogic().isRequeseSuccess()) {
            // arg2 is the chapter id from the intent. NEED_BUY leaves the activity open behind the
            // buy prompt.
            switch (AudioLogic.getInstance().setNowChapter(msg.arg1, msg.arg2)) {
            case AudioLogic.AUDIO_STATE_NEED_BUY:
                showBuyDialog();
                break;
            case AudioLogic.AUDIO_STATE_OK:
                AudioLogic.getInstance().startNowChapter();
                showChapterText();
                break;
            case AudioLogic.AUDIO_STATE_NO:
                Utils.showToast("当前音频文件有问题，请联系管理员！");
                finish();
                break;
            default:
                break;
            }
        } else {
            Utils.showToast("当前章节所在的课程已经下架，请选择其他课程。");
            finish();
        }
    }

    // 时间转换
    private String timeFormat(long time) {
        // Turns milliseconds into hours, minutes and seconds. For example, 3723500 gives 3723 s,
        // shown as 01:02:03.
        long secs = time / 1000;
        return String.format("%02d:%02d:%02d", secs / 3600,
                secs % 3600 / 60, secs % 60);
    }

    /**
     * Any ringing or active call pauses playback that is playing. Returning to idle resumes only
     * what a call paused, not a pause the user made.
     */
    public class PhoneStatReceiver extends PhoneStateListener {
        /**
         * True only when this listener paused playback. It keeps a user pause from being undone
         * when the call ends.
         */
        private boolean bPlayingFlg = false;

        // 当Phone StateChanged 时
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            // 无呼叫时
            case TelephonyManager.CALL_STATE_IDLE:
                // Resumes only if the call paused playback and the player is still paused. The
                // flag is then cleared in either case.
                if (bPlayingFlg && PlayerService.getInstance().isPause())
                    PlayerService.getInstance().restart();
                bPlayingFlg = false;
                Log.d("Test", "call !!!");
                break;
            // 在呼叫时
            default:
                if (PlayerService.getInstance().isPlaying()) {
                    Log.d("Test", "call");
                    PlayerService.getInstance().pause();
                    bPlayingFlg = true;
                }
                break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }

}
