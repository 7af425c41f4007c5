/*
 * Hosts a full-screen composer for a JiMao message that holds either typed text or a recorded
 * voice clip, then returns the server's answer to the caller through setResult. The caller opens
 * it with showActivity and gets the answer back under JIMAO_REQUESTCODE. Pressing send runs
 * UploadAsync, which builds a JSON content string and, for voice, first uploads the clip;
 * saveJimao then posts it with the intent extras and sets the result. current_select_type picks
 * text or voice, and current_action_type tracks the recorder and player on the voice panel. Every
 * close path, whether by send, confirm dialog or fallback, plays closeAnimation, whose end calls
 * finish().
 */
package com.evrerel.ercs.message.jimao.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.message.RecordEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.common.utils.VoiceRecorder;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.message.jimao.widget.LoadingButton;
import com.evrerel.ercs.message.jimao.widget.PointWaveView;
import com.evrerel.ercs.message.jimao.widget.WaterWaveView;
import com.selrilin.sdk.utils.MD5;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mobile.voip.sdk.api.VoIPManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;

public class JiMaoCreateActivity extends BaseEventActivity implements View.OnClickListener {

    /**
     * Voice panel states: ACTION_NURMAL has no clip, ACTION_RECORDING is capturing, ACTION_OVER
     * holds a clip ready to play, and ACTION_PLAYING is playing it back. stopRecord and
     * stopPlaying lead to OVER, and deleteRecord or a failed start returns to NURMAL.
     */
    private static final int ACTION_NURMAL = 0;
    private static final int ACTION_RECORDING = 1;
    private static final int ACTION_OVER = 2;
    private static final int ACTION_PLAYING = 3;
    /**
     * Private extra keys, written only by the showActivity overloads and read once in onCreate.
     */
    private static final String INTENT_MEMBERS = "intent_members";
    private static final String INTENT_MODULE = "intent_module";
    private static final String INTENT_GROUPID = "intent_groupid";
    private static final String INTENT_GROUPNAME = "intent_groupname";
    /**
     * Module values a caller may pass to showActivity; saveJimao forwards whatever module arrived,
     * unchanged, as the "module" form field.
     */
    public static final String MODULE_IM_JIMAO = "im_jimao";
    public static final String MODULE_TASK_JIMAO = "task_jimao";

    /**
     * Request code and result-extra keys. On success JIMAO_REQUEST_RESULT carries the raw server
     * response, JIMAO_ID_REQUEST_RESULT the long "jid", JIMAO_GUID_REQUEST_RESULT "uuid" and
     * JIMAO_MSG_ID_REQUEST_RESULT "msgid". On the fallback path in showLessDialog,
     * JIMAO_MNS_REQUEST_RESULT is true and JIMAO_REQUEST_RESULT holds the text or voice file path.
     * JIMAO_ID_REQUEST_RESULT then holds the int voice duration.
     */
    public static final int JIMAO_REQUESTCODE = 51126;
    public static final String JIMAO_REQUEST_RESULT = "jimao_info";
    public static final String JIMAO_TYPE_REQUEST_RESULT = "jimao_type_info";
    public static final String JIMAO_MSG_ID_REQUEST_RESULT = "jimao_msg_id_info";
    public static final String JIMAO_MNS_REQUEST_RESULT = "jimao_mns_info";
    public static final String JIMAO_ID_REQUEST_RESULT = "jimao_id_info";
    public static final String JIMAO_GUID_REQUEST_RESULT = "jimao_guid_info";

    /**
     * Values of current_select_type; they are also the UploadAsync type and the
     * JIMAO_TYPE_REQUEST_RESULT extra on the fallback path.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_VOICE = 1;

    private LoadingButton jimao_send_btn; // 发送、发布
    private PointWaveView voice_file_tv; // 点波纹动画View
    private TextView voice_time_tv; // 语音录制倒计时时间
    private TextView jimao_type_voice_tv; // 语音格式选择
    private TextView jimao_type_text_tv; // 文本格式选择
    private View jimao_type_action_v; // 点击后 文本、语音 切换时做动画的背景View
    private WaterWaveView voice_action_wv; // 播放时的水波纹动画
    private ImageView voice_action_iv; // 开始、暂停、结束 播放图标
    private ImageView voice_delete_iv; // 删除录音
    private EditText jimao_type_text_et; // 输入文本
    private ImageView jimao_close_iv; // 关闭
    private RelativeLayout jimao_type_voice_layout; // 语音选择后显示

    private RelativeLayout jimao_main_layout;

    private ValueAnimator toLeftAnimator; // 点击文本时的Animation
    private ValueAnimator toRightAnimator; // 点击语音时的Animation
    private Animation closeAnimation;
    private Animation showAnimation;

    private int current_select_type = TYPE_TEXT; // 当前选中的发送类型，默认是文本
    private int current_action_type = ACTION_NURMAL; // 当前选中的动作类型

    /**
     * A null or empty mVoiceFile means no kept recording; onClick and onCloseEvent test it that
     * way. stopRecord fills both fields from VoiceRecorder, and startRecord and deleteRecord clear
     * them.
     */
    private String mVoiceFile = null; // 语音录制文件
    private int mVoiceDuration = 0; // 语音录制时长
    /**
     * Vibrator pattern of off/on millis: no delay, then two 150 ms pulses split by 100 ms. It is
     * played once, since vibrate is called with repeat -1.
     */
    private long[] vibratePattern = {0, 150, 100, 150};
    private Vibrator mVibrator;

    /**
     * Built on the first close attempt that has content, then reused for every later attempt.
     */
    private DialogFragment makeSureFragment; // 关闭确认对话框

    private String intentMembers = null;
    private String intentModule = null;
    private String intentGroupId = null;
    private String intentGroupName = null;

    /**
     * Reused output buffer for getLocationOnScreen when the tab-switch animators are first built.
     */
    private int[] locations = new int[2];

    /**
     * Older entry point that sets no group id or name, so those extras read back as null in
     * onCreate.
     */
    @Deprecated
    public static void showActivity(Activity context, String members, String module) {
        Intent intent = new Intent(context, JiMaoCreateActivity.class);
        intent.putExtra(INTENT_MEMBERS, members);
        intent.putExtra(INTENT_MODULE, module);
        context.startActivityForResult(intent, JIMAO_REQUESTCODE);
    }


    /**
     * Starts the composer for a result; the caller gets the extras described above under
     * JIMAO_REQUESTCODE.
     */
    public static void showActivity(Activity context, String members, String groupId, String groupName, String module) {
        Intent intent = new Intent(context, JiMaoCreateActivity.class);
        intent.putExtra(INTENT_MEMBERS, members);
        intent.putExtra(INTENT_GROUPID, groupId);
        intent.putExtra(INTENT_GROUPNAME, groupName);
        intent.putExtra(INTENT_MODULE, module);
        context.startActivityForResult(intent, JIMAO_REQUESTCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are copied into fields before initView so later steps can read them. saveJimao
        // sends them as the members, group_id, group_name and module fields.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jimao_create);
        setSwipeBackEnable(false);

        intentMembers = getIntent().getStringExtra(INTENT_MEMBERS);
        intentGroupId = getIntent().getStringExtra(INTENT_GROUPID);
        intentGroupName = getIntent().getStringExtra(INTENT_GROUPNAME);
        intentModule = getIntent().getStringExtra(INTENT_MODULE);

        MyLogger.getLogger().d("JiMaoCreateActivity::create, intentMembers=" + intentMembers + ", intentModule=" + intentModule);

        initView();
    }

    /**
     * 切换窗口背景：关闭动画时透明，显示后使用鸡毛信背景
     *
     * @param isTrans
     */
    private void setWindowBg(boolean isTrans) {
        if (isTrans) {
            getWindow().setBackgroundDrawableResource(R.drawable.bgcor9);
        } else {
            getWindow().setBackgroundDrawableResource(R.drawable.jimao_window_bg);
        }
    }

    private void initView() {

        jimao_type_voice_layout = (RelativeLayout) findViewById(R.id.jimao_type_voice_layout);
        jimao_main_layout = (RelativeLayout) findViewById(R.id.jimao_main_layout);

        jimao_type_text_tv = (TextView) findViewById(R.id.jimao_type_text_tv);
        jimao_type_voice_tv = (TextView) findViewById(R.id.jimao_type_voice_tv);
        jimao_type_voice_tv = (TextView) findViewById(R.id.jimao_type_voice_tv);
        jimao_type_action_v = findViewById(R.id.jimao_type_action_v);
        jimao_type_text_et = (EditText) findViewById(R.id.jimao_type_text_et);
        // Recolors the send button by emptiness and caps the text at 150 chars. For example,
        // pasting up to 160 chars with the cursor at 158 keeps the first 150 and puts the cursor
        // at 150. The setText call runs this watcher again, but at length 150 it only recolors the
        // button.
        jimao_type_text_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    jimao_send_btn.setBackgroundColor(Color.parseColor("#ffe428"));
                    jimao_send_btn.setTextColor(getResources().getColor(R.color.jimao));
                } else {
                    jimao_send_btn.setBackgroundColor(Color.parseColor("#dcdcdc"));
                    jimao_send_btn.setTextColor(getResources().getColor(R.color.cor0));
                }
                int len = s.length();
                if (len > 150) {
                    int selEndIndex = Selection.getSelectionEnd(s);
                    String newStr = s.toString().substring(0, 150);
                    jimao_type_text_et.setText(newStr);
                    if (selEndIndex > 150) {
                        selEndIndex = 150;
                    }
                    Selection.setSelection(jimao_type_text_et.getText(), selEndIndex);
                }
            }
        });
        // The watcher above refers to jimao_send_btn, which is looked up here, after the listener
        // is added but before the user can type.
        jimao_send_btn = (LoadingButton) findViewById(R.id.jimao_send_btn);
        voice_time_tv = (TextView) findViewById(R.id.voice_time_tv);
        voice_file_tv = (PointWaveView) findViewById(R.id.voice_file_tv);
        voice_delete_iv = (ImageView) findViewById(R.id.voice_delete_iv);
        voice_action_wv = (WaterWaveView) findViewById(R.id.voice_action_wv);
        jimao_close_iv = (ImageView) findViewById(R.id.jimao_close_iv);
        voice_action_iv = (ImageView) findViewById(R.id.voice_action_iv);

        jimao_type_text_tv.setOnClickListener(this);
        jimao_type_voice_tv.setOnClickListener(this);
        voice_action_iv.setOnClickListener(this);
        voice_delete_iv.setOnClickListener(this);
        jimao_close_iv.setOnClickListener(this);
        jimao_send_btn.setOnClickListener(this);

        // The show animation ends by switching the window background and opening the keyboard. The
        // close animation hides the keyboard as it starts and calls finish() when it ends, so
        // closing always waits for the slide-out.
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        closeAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);

        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setWindowBg(false);
                KeyBoardUtil.openKeybord(jimao_type_text_et, JiMaoCreateActivity.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        closeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setWindowBg(true);
                KeyBoardUtil.closeKeybord(jimao_type_text_et, JiMaoCreateActivity.this);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Posted so the slide-in starts only after the layout has been attached and measured.
        jimao_main_layout.post(new Runnable() {
            @Override
            public void run() {
                jimao_main_layout.startAnimation(showAnimation);
            }
        });
    }

    /**
     * 录音定时器
     * @param iEventType
     */
    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof RecordEvent) {
            changeVoiceRecordTimer((RecordEvent) iEventType);
        }
    }

    /**
     * 更新录音、播放计时
     *
     * @param recordEvent
     */
    public void changeVoiceRecordTimer(RecordEvent recordEvent) {
        // The event message is a count in seconds that is shown as "00:SS"; a value of 7 reads
        // "00:07". The play branch is taken only for TYPE_PLAY events while a clip with positive
        // duration is playing. Every other event is treated as recording time.
        int voiceRecordTime = recordEvent.getMsg();
        if (recordEvent.getType() == RecordEvent.TYPE_PLAY && mVoiceDuration > 0 && current_action_type == ACTION_PLAYING) { // 播放
            voice_time_tv.setText("00:" + (voiceRecordTime < 10 ? "0" + voiceRecordTime : voiceRecordTime));
        } else { // 录音
            // From 51 to 59 the label shows the seconds left in warning color: at 55 it reads
            // "还能说5秒".
            if (voiceRecordTime > 50 && voiceRecordTime < 60) {
                voice_time_tv.setTextColor(getResources().getColor(R.color.cor8));
                voice_time_tv.setText("还能说" + (60 - voiceRecordTime) + "秒");
            } else {
                voice_time_tv.setText("00:" + (voiceRecordTime < 10 ? "0" + voiceRecordTime : voiceRecordTime));
            }

            // Vibrates once, at second 51, as the countdown warning starts; the Vibrator is
            // fetched lazily and then kept.
            if (voiceRecordTime == 51) {
                if (mVibrator == null) {
                    mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                }
                mVibrator.vibrate(vibratePattern, -1);
            }
            // At 60 the label has just been set to "00:60" by the else branch, and the recording
            // is stopped here, so a clip never runs past 60.
            if (voiceRecordTime == 60) {
                voice_time_tv.setTextColor(getResources().getColor(R.color.cor1));
                stopRecord();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.jimao_close_iv:
                onCloseEvent();
                break;
            case R.id.jimao_send_btn:
                // The blank check trims, but the untrimmed text is what is uploaded; a voice send
                // passes the recorded duration, and a text send passes 0.
                if (current_select_type == TYPE_TEXT && jimao_type_text_et.getText().length() > 0) {
                    String sourse = jimao_type_text_et.getText().toString().trim();
                    if (sourse.length() > 0) { // 可能含空格
                        new UploadAsync(jimao_type_text_et.getText().toString(), current_select_type, 0).execute();
                    } else {
                        Toast.makeText(this, "鸡毛信消息不能为空", Toast.LENGTH_SHORT).show();
                    }
                } else if (current_select_type == TYPE_VOICE && !TextUtils.isEmpty(mVoiceFile)) { // 语音
                    new UploadAsync(mVoiceFile, current_select_type, mVoiceDuration).execute();
                }
                break;
            case R.id.jimao_type_text_tv: // 文本
                // Switching to text is refused while recording. Playback is stopped first so the
                // player ends in ACTION_OVER before its panel is hidden.
                if (current_select_type != TYPE_TEXT && current_action_type != ACTION_RECORDING) { // 录制中不能切换
                    if (current_action_type == ACTION_PLAYING) {
                        stopPlaying();
                    }
                    current_select_type = TYPE_TEXT;
                    jimao_type_text_tv.setTextColor(getResources().getColor(R.color.jimao));
                    jimao_type_voice_tv.setTextColor(getResources().getColor(R.color.cor2));
                    jimao_send_btn.setVisibility(View.VISIBLE);
                    if (jimao_type_text_et.getText().length() > 0) { // 有内容
                        jimao_send_btn.setBackgroundColor(Color.parseColor("#ffe428"));
                        jimao_send_btn.setTextColor(getResources().getColor(R.color.jimao));
                    } else { // 没有内容
                        jimao_send_btn.setBackgroundColor(Color.parseColor("#dcdcdc"));
                        jimao_send_btn.setTextColor(getResources().getColor(R.color.cor0));
                    }
                    jimao_type_text_et.setVisibility(View.VISIBLE);
                    jimao_type_voice_layout.setVisibility(View.GONE);
                    KeyBoardUtil.openKeybord(jimao_type_text_et, this);
                    // The animator is built once from the indicator's screen x at that moment to
                    // 82dp and reused after that, so its start point stays fixed.
                    if (toLeftAnimator == null) {
                        jimao_type_action_v.getLocationOnScreen(locations);
                        toLeftAnimator = ObjectAnimator.ofFloat(jimao_type_action_v, View.X, locations[0], ThemeUtil.dpToPx(this, 82));
                        toLeftAnimator.setDuration(200);
                        toLeftAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                    toLeftAnimator.start();
                }
                break;
            case R.id.jimao_type_voice_tv: // 语音
                if (current_select_type != TYPE_VOICE) {
                    current_select_type = TYPE_VOICE;
                    jimao_type_text_tv.setTextColor(getResources().getColor(R.color.cor2));
                    jimao_type_voice_tv.setTextColor(getResources().getColor(R.color.jimao));
                    jimao_type_text_et.setVisibility(View.GONE);
                    jimao_type_voice_layout.setVisibility(View.VISIBLE);

                    // With no clip the send button is hidden until stopRecord keeps a recording.
                    // With a clip it shows in the enabled colors, because a voice send needs
                    // mVoiceFile.
                    if (TextUtils.isEmpty(mVoiceFile)) { // 没录音
                        voice_action_wv.stratBreathWave();
                        jimao_send_btn.setVisibility(View.INVISIBLE);
                    } else { // 有录音
                        jimao_send_btn.setVisibility(View.VISIBLE);
                        jimao_send_btn.setBackgroundColor(Color.parseColor("#ffe428"));
                        jimao_send_btn.setTextColor(getResources().getColor(R.color.jimao));
                    }
                    KeyBoardUtil.closeKeybord(jimao_type_text_et, this);
                    // Built once like toLeftAnimator; it slides the indicator to 150dp short of
                    // the right screen edge.
                    if (toRightAnimator == null) {
                        jimao_type_action_v.getLocationOnScreen(locations);
                        toRightAnimator = ObjectAnimator.ofFloat(jimao_type_action_v, View.X, locations[0], ScreenUtil.getScreenWidth(this) - ThemeUtil.dpToPx(this, 150));
                        toRightAnimator.setDuration(200);
                        toRightAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    }
                    toRightAnimator.start();
                }
                break;

            case R.id.voice_action_iv: // 语音播放、暂停、录制
                // One icon drives the whole state machine: record from NURMAL, stop from
                // RECORDING, play from OVER, and pause from PLAYING. Recording is refused while
                // VoIPManager reports an active call.
                if (current_action_type == ACTION_NURMAL) { // 波纹动画，录制
                    if(VoIPManager.getInstance().getCallState()){
                        Toast.makeText(RCSApp.getInstance(), "正在进行通话，请稍后再试", Toast.LENGTH_SHORT).show();
                    }else {
                        startRecord();
                    }
                } else if (current_action_type == ACTION_RECORDING) { // 录音中
                    stopRecord();
                } else if (current_action_type == ACTION_OVER) { // 播放
                    playRecord();
                } else if (current_action_type == ACTION_PLAYING) { // 播放暂停
                    stopPlaying();
                }
                break;
            case R.id.voice_delete_iv: // 删除录音文件
                deleteRecord();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any playback or recording still running so audio does not outlive the screen.
        if (VoicePlayer.getInstance().isPlaying()) {
            VoicePlayer.getInstance().stopPlayVoice(false);
        }
        if (current_action_type == ACTION_RECORDING) {
            VoiceRecorder.getInstance().stopRecoding();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;
        // Back is consumed and routed through onCloseEvent so it gets the same confirm dialog and
        // slide-out as the close icon.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCloseEvent();
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopPlaying does nothing unless playing. A running recording is stopped on pause only
        // while a call is active, and is otherwise left going.
        stopPlaying();
        if(VoIPManager.getInstance().getCallState()&&current_action_type==ACTION_RECORDING){
            stopRecord();
        }
    }

    private void onCloseEvent() {
        // enableView(false) disables the send button during an upload, so closing is ignored until
        // the request finishes. With no clip, no text and no recording in progress, the screen
        // closes without asking.
        if (jimao_send_btn.isEnabled()) { // 发送时不能关闭
            if (TextUtils.isEmpty(mVoiceFile) && jimao_type_text_et.getText().length() == 0 && current_action_type != ACTION_RECORDING) { // 无内容，直接关闭
                jimao_main_layout.clearAnimation();
                jimao_main_layout.startAnimation(closeAnimation);
            } else { // 有内容，提示是否关闭
                KeyBoardUtil.isKeyboardShown(this, jimao_type_text_et);
                if (makeSureFragment == null) {
                    SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
                        @Override
                        public void onPositiveActionClicked(DialogFragment fragment) {
                            super.onPositiveActionClicked(fragment);
                            // Giving up during a recording first stops it and then deletes the
                            // file that stopRecord kept. No result is set on this path, so the
                            // caller receives Android's default RESULT_CANCELED.
                            if (current_action_type == ACTION_RECORDING) {
                                stopRecord();
                                // 录音过短时 stopRecord 已删除文件并置空
                                if (mVoiceFile != null) {
                                    File file = new File(mVoiceFile);
                                    if (file != null && file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                            jimao_main_layout.clearAnimation();
                            jimao_main_layout.startAnimation(closeAnimation);
                        }

                        @Override
                        public void onNegativeActionClicked(DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    };
                    // The dialog cannot be dismissed by tapping outside or pressing back; only its
                    // two buttons close it.
                    builder.message("是否放弃编写鸡毛信").line(false, true).cancel(false, false).positiveAction("放弃").positiveColor(R.color.bgcor3).negativeAction("取消");
                    makeSureFragment = DialogFragment.newInstance(builder);
                }
                makeSureFragment.show(getSupportFragmentManager(), "MAKESURE_FRAGMENT");
            }
        }
    }

    /**
     * Resets the voice panel to its empty, ready-to-record state. Playback stops first, the file
     * on disk is deleted, the send button goes back to hidden and grey, and the state returns to
     * ACTION_NURMAL. stopRecord calls this for clips that are too short, and startRecord calls it
     * when the recorder fails.
     */
    private void deleteRecord() {
        if (VoicePlayer.getInstance().isPlaying()) {
            stopPlaying();
        }
        if (mVoiceFile != null) {
            File file = new File(mVoiceFile);
            if (file != null && file.exists()) {
                file.delete();
            }
        }

        mVoiceFile = null;
        mVoiceDuration = 0;
        if (voice_time_tv.isShown()) {
            voice_time_tv.setVisibility(View.INVISIBLE);
        }
        if (voice_file_tv.isShown()) {
            voice_file_tv.setVisibility(View.INVISIBLE);
        }
        if (jimao_send_btn.isShown()) {
            jimao_send_btn.setVisibility(View.INVISIBLE);
            jimao_send_btn.setBackgroundColor(Color.parseColor("#dcdcdc"));
            jimao_send_btn.setTextColor(getResources().getColor(R.color.cor0));
        }
        if (voice_delete_iv.isShown()) {
            voice_delete_iv.setVisibility(View.GONE);
        }
        voice_action_iv.setImageResource(R.drawable.jimao_voice_record);
        voice_action_wv.stratBreathWave();
        current_action_type = ACTION_NURMAL;
    }

    private void stopPlaying() {
        // Only acts in ACTION_PLAYING and then leaves the panel in ACTION_OVER, so it can be
        // called from any state.
        if (current_action_type == ACTION_PLAYING) {
            VoicePlayer.getInstance().stopPlayVoice(false);
            voice_action_iv.setImageResource(R.drawable.jimao_voice_play);
            voice_action_wv.stopProgress();
            voice_action_wv.stratBreathWave();
            current_action_type = ACTION_OVER;
        }
    }

    private void playRecord() {
        // The state changes happen in the player callbacks instead of here: onStart enters
        // ACTION_PLAYING and starts a progress ring sized by mVoiceDuration. onStop, on completion
        // or on stopPlayVoice, returns to ACTION_OVER.
        VoicePlayer.getInstance().playVoice(mVoiceFile, true, new VoicePlayer.MediaPlayerCallback() {
            @Override
            public void onStart() {
                voice_action_wv.startProgress(mVoiceDuration);
                voice_action_wv.stratWaterWave();
                current_action_type = ACTION_PLAYING;
                voice_action_iv.setImageResource(R.drawable.jimao_voice_stop);
            }

            @Override
            public void onStop(boolean isComplete) {
                voice_action_wv.stopProgress();
                voice_action_wv.stratBreathWave();
                current_action_type = ACTION_OVER;
                voice_action_iv.setImageResource(R.drawable.jimao_voice_play);
            }
        });
    }


    private void stopRecord() {
        if (voice_file_tv.isShown()) {
            voice_file_tv.setVisibility(View.INVISIBLE); // 停止录音才移除
        }
        if (!voice_delete_iv.isShown()) {
            voice_delete_iv.setVisibility(View.VISIBLE);
        }
        // The send button is shown in its enabled colors before the duration check; deleteRecord
        // hides it again when the clip is discarded.
        if (!jimao_send_btn.isShown()) {
            jimao_send_btn.setVisibility(View.VISIBLE);
            jimao_send_btn.setBackgroundColor(Color.parseColor("#ffe428"));
            jimao_send_btn.setTextColor(getResources().getColor(R.color.jimao));
        }
        voice_action_wv.stratBreathWave();
        // The duration is read from the recorder before stopRecoding, which returns the recorded
        // file's path. A duration below 1 discards the clip through deleteRecord; otherwise the
        // panel moves to ACTION_OVER with the play icon.
        mVoiceDuration = VoiceRecorder.getInstance().getVoiceDuration();
        mVoiceFile = VoiceRecorder.getInstance().stopRecoding();
        if (mVoiceDuration < 1) {
            Toast.makeText(this, "录音时间过短", Toast.LENGTH_SHORT).show();
            deleteRecord();
        } else {
            voice_file_tv.stopWave();
            voice_file_tv.setVisibility(View.INVISIBLE); // 停止录音才移除
            voice_action_iv.setImageResource(R.drawable.jimao_voice_play);
            current_action_type = ACTION_OVER;
        }
    }

    private void startRecord() {
        // Clears any previous clip reference, without deleting its file, and sets ACTION_RECORDING
        // before starting the recorder. Timer events then arrive already in recording state.
        mVoiceFile = null;
        mVoiceDuration = 0;

        if (!voice_file_tv.isShown()) {
            voice_file_tv.setVisibility(View.VISIBLE);
        }
        if (!voice_time_tv.isShown()) {
            voice_time_tv.setVisibility(View.VISIBLE);
        }
        if (voice_delete_iv.isShown()) {
            voice_delete_iv.setVisibility(View.GONE);
        }
        voice_time_tv.setText("00:00");
        voice_time_tv.setTextColor(getResources().getColor(R.color.cor1));
        voice_action_wv.stratWaterWave();
        voice_file_tv.stratPointWave();
        voice_action_iv.setImageResource(R.drawable.jimao_voice_stop);
        current_action_type = ACTION_RECORDING;
        String recordInfo = VoiceRecorder.getInstance().startRecording();
        // Any result other than "success" counts as failure. A result that contains "permission"
        // adds a no-permission hint to the toast, and deleteRecord rolls the panel back to
        // ACTION_NURMAL.
        if (!"success".equals(recordInfo)) {
            MyLogger.getLogger().d("DynamicSendView::WantRecordTimerTask, but record has error");
            Toast.makeText(this, "录音异常" + (recordInfo != null && recordInfo.contains("permission") ? "，没有权限" : ""), Toast.LENGTH_SHORT).show();
            deleteRecord();
        }
    }

    /**
     * Disabling shows the button's loading state and locks every input, including the close icon,
     * which onCloseEvent also checks. Enabling stops the loading. With create set, it also changes
     * the button text.
     */
    private void enableView(boolean enable, boolean create) {
        if (enable) {
            jimao_send_btn.stopLoading();
            if (create) {
                jimao_send_btn.setText("发送成功");
            }
        } else {
            jimao_send_btn.startLoading();
        }
        jimao_send_btn.setEnabled(enable);
        voice_delete_iv.setEnabled(enable);
        jimao_close_iv.setEnabled(enable);
        voice_action_wv.setEnabled(enable);
        jimao_type_voice_tv.setEnabled(enable);
        jimao_type_text_tv.setEnabled(enable);
        jimao_type_text_et.setEnabled(enable);
    }

    /**
     * Shown when the server rejects the request with jimao_limit_exceed. Confirming returns the
     * content to the caller with the MNS flag instead of a server response, so the caller can send
     * it another way. The text is trimmed on this path. Cancel has no listener and leaves the
     * screen open.
     */
    private void showLessDialog() {
        DialogFactory.getConfirmDialog(this, "短信资源不足，鸡毛信将转为普通消息发送。", "取消", "确定", null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(JIMAO_MNS_REQUEST_RESULT, true);
                intent.putExtra(JIMAO_TYPE_REQUEST_RESULT, current_select_type);
                if (current_select_type == TYPE_TEXT) {
                    intent.putExtra(JIMAO_REQUEST_RESULT, jimao_type_text_et.getText().toString().trim());
                } else if (current_select_type == TYPE_VOICE) {
                    intent.putExtra(JIMAO_REQUEST_RESULT, mVoiceFile);
                    intent.putExtra(JIMAO_ID_REQUEST_RESULT, mVoiceDuration);
                } else {
                    // A type other than text or voice sets no result and does not close.
                    return;
                }
                setResult(Activity.RESULT_OK, intent);

                jimao_main_layout.clearAnimation();
                jimao_main_layout.startAnimation(closeAnimation);
            }
        }).show();
    }


    /**
     * Builds the JSON content string off the main thread. A null result means failure, and
     * onPostExecute passes any other result on to saveJimao.
     */
    private class UploadAsync extends AsyncTask<Void, Void, String> {

        private String content;
        private int type;
        private int duration;

        public UploadAsync(String content, int type, int duration) {
            this.content = content;
            this.type = type;
            this.duration = duration;
        }

        @Override
        protected void onPreExecute() {
            enableView(false, false);
            KeyBoardUtil.closeKeybord(jimao_type_text_et, JiMaoCreateActivity.this);
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                JSONObject contentJSON = new JSONObject();
                if (type == TYPE_VOICE) {
                    contentJSON.put("type", "audio");
                    File file = new File(content);
                    // The upload runs synchronously on this worker thread; any status other than
                    // 200 yields null and so a failure toast.
                    UploadFileAsync.ResponseHandler responseHandler = UploadFileAsync.post("rest/uploadservices/upload", file, null);
                    if (responseHandler.statusCode != 200) {
                        return result;
                    }
                    com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(responseHandler.responseString);
                    // The content is the uploaded link with the duration appended; a 12-second
                    // clip gives "<original_link>?l=12". Duration is also stored separately as a
                    // string.
                    contentJSON.put("content", jsonObject.getString("original_link") + "?l=" + duration);
                    contentJSON.put("duration", String.valueOf(duration));

                    // Copies the recording into the account voice folder, named by the MD5 of that
                    // content string plus ".amr". A failed copy is only logged and does not stop
                    // the send.
                    File newFile = new File(FileUtil.ACCOUNT_VOICE, MD5.Md5(contentJSON.getString("content")) + ".amr");
                    try {
                        FileUtils.copyFile(file, newFile);
                    } catch (IOException e) {
                        MyLogger.getLogger().e("UploadAsync::doInBackground, copyFile error", e);
                    }
                } else if (type == TYPE_TEXT) {
                    contentJSON.put("type", "text");
                    contentJSON.put("content", content);
                } else {
                    return result;
                }
                result = contentJSON.toString();
            } catch (Exception e) {
                MyLogger.getLogger().e("UploadAsync::doInBackground, error", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String content) {
            // On success the inputs stay disabled, because saveJimao re-enables them only in its
            // HTTP callbacks.
            if (content == null) {
                enableView(true, false);
                Toast.makeText(JiMaoCreateActivity.this, "鸡毛信创建失败", Toast.LENGTH_LONG).show();
            } else {
                saveJimao(content);
            }
        }
    }

    /**
     * Posts the intent extras and the content JSON as form fields to the create endpoint; both
     * callbacks first call enableView(true, false).
     */
    private void saveJimao(final String content) {
        RequestParams params = new RequestParams();
        params.add("members", intentMembers);
        params.add("group_id", intentGroupId);
        params.add("group_name", intentGroupName);
        params.add("module", intentModule);
        params.add("content", content);
        HttpEqClient.post(HttpEqClient.Message.getCreateJImaoV1(), params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                enableView(true, false);
                try {
                    // The error body is expected to be JSON with "error" and "error_description";
                    // a body that does not parse falls into the catch and shows the generic
                    // failure toast.
                    JSONObject jResponse = JSONObject.parseObject(responseString);
                    if ("jimao_limit_exceed".equals(jResponse.getString("error"))) {
                        showLessDialog();
                    } else {
                        Toast.makeText(JiMaoCreateActivity.this, jResponse.getString("error_description"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(JiMaoCreateActivity.this, "鸡毛信创建失败", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The button reads "发送成功" only once the body has been parsed.
                enableView(true, false);
                // An empty body is reported as a failure, and the screen stays open so the user
                // can retry.
                if (TextUtils.isEmpty(responseString)) {
                    Toast.makeText(JiMaoCreateActivity.this, "鸡毛信创建失败", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(responseString);
                        Intent intent = new Intent();
                        intent.putExtra(JIMAO_REQUEST_RESULT, responseString);
                        // jid and uuid are read as longs and msgid as a string, and the whole
                        // response is also returned. The slide-out then finishes the activity with
                        // RESULT_OK.
                        intent.putExtra(JIMAO_ID_REQUEST_RESULT, jsonObject.getLongValue("jid"));
                        intent.putExtra(JIMAO_GUID_REQUEST_RESULT, jsonObject.getLongValue("uuid"));
                        intent.putExtra(JIMAO_MSG_ID_REQUEST_RESULT, jsonObject.getString("msgid"));
                        setResult(Activity.RESULT_OK, intent);
                        jimao_send_btn.setText("发送成功");

                        jimao_main_layout.clearAnimation();
                        jimao_main_layout.startAnimation(closeAnimation);
                    } catch (Exception e) {
                        Toast.makeText(JiMaoCreateActivity.this, "鸡毛信创建失败", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
}
