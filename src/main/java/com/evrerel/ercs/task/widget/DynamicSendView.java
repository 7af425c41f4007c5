/*
 * Provides a chat-style input bar for typed text with emoji and @-mentions, hold-to-talk voice
 * recording, and a "+" panel of optional actions, and reports each result through an
 * OnDynamicSendListener. The constructors inflate the layout and wire the controls. setData then
 * posts one runnable that restores any draft saved under the view id, attaches the text watcher,
 * builds the plug buttons, marks unused features as new, and adds the recording overlay to the
 * host layout. finish() writes the draft and the edit/record mode back under the same preference
 * keys and drops the listener. While recording, the speaker image's drawable level also serves as
 * state: 0 means too short, 4 means cancel, and 1 to 3 show volume.
 */
package com.evrerel.ercs.task.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.event.message.RecordEvent;
import com.evrerel.ercs.common.utils.AtContactSpan;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ScreenUtil;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.VoiceRecorder;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.manager.EmojiManager;
import com.evrerel.ercs.message.widget.EmojiEditText;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.mobile.voip.sdk.api.VoIPManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the click listener for every fixed control and for each generated plug button. It also
 * handles touches for the hold-to-talk view, so every gesture on that view goes through onTouch.
 */
public class DynamicSendView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Repeats every 100 ms to refresh the volume level. It is created only after a successful
     * start, and stopRecording cancels it and sets it to null.
     */
    private Timer mCalculateRecordTimer;
    /**
     * Holds the one-shot 200 ms delay between pressing the talk view and starting to record. A
     * non-null value means a start is still pending; a release cancels it, and the task clears it
     * when it runs.
     */
    private Timer mWantRecordTimer;
    /**
     * Fetched from the system service only the first time a vibration is needed, then reused.
     */
    private Vibrator mVibrator;
    /**
     * The speaker views stay null until initRecordView runs inside setData's posted runnable. The
     * touch and timer code reads mSpeakerImg's drawable level, so setData must have completed
     * first.
     */
    ImageView mSpeakerImg;
    TextView mSpeakerMsg;
    TextView mLastTimeMsg;
    EmojiEditText mSendEt;
    /*录音按钮*/
    ImageButton mVoiceBtn;
    /**
     * Visible only in record mode. It carries the touch listener that drives the whole recording
     * sequence.
     */
    TextView mVoiceWorkingBtn;

    /**
     * Inflated from voice_record_layout and added to the host layout rather than to this view, so
     * it can be centred over the whole screen area.
     */
    LinearLayout mSpeakerLayout;
    /**
     * Any value of zero or below means unset; getMaxLen then falls back to MAX_LEN.
     */
    private int maxLen = -1;
    private static final int MAX_LEN = 3000;
    /**
     * Speaker image level 4 is the cancel state. stopRecording discards the audio at this level,
     * and the volume task never overwrites it.
     */
    private static final int IMAGELEVEL_CANCEL = 4;
    private static final int IMAGELEVEL_NO = 0;

    /**
     * Takes effect on the next text change, when the watcher compares the length against
     * getMaxLen.
     */
    public void setMaxLen(int len) {
        this.maxLen = len;
    }

    public int getMaxLen() {
        // For example, a maxLen of -1 or 0 yields 3000, and a maxLen of 500 yields 500.
        return maxLen <= 0 ? MAX_LEN : maxLen;
    }

    /**
     * Each constant carries a button label, the view id assigned to its generated button, and a
     * top drawable. The id matters because onClick, initNew and changePlusNewShow all find and
     * dispatch buttons by these ids.
     */
    public enum PLUG {
        PIC("图片", R.id.send_plus_image_btn, R.drawable.send_plus_image),
        MEETING("电话会议", R.id.send_plus_meet_btn, R.drawable.msg_add_audio),
        JIMAO("鸡毛信", R.id.send_plus_msm_btn, R.drawable.send_plus_jimao),
        VOIP("语音通话", R.id.send_plus_voip_btn, R.drawable.msg_tel_voice),
        VOIP_VIDEO("视频通话", R.id.send_plus_voip_video_btn, R.drawable.msg_tel_video),
        MEETING_VIDEO("视频会议", R.id.send_plus_video_meet_btn, R.drawable.msg_add_tel),
        MAIL("发邮件", R.id.send_plus_email_btn, R.drawable.email_icon),
        LOCATION("位置", R.id.send_location_message_btn, R.drawable.send_plus_location);
        public final String name;
        public final int btnId;
        public final int btnImgId;

        PLUG(String name, int btnId, int btnImgId) {
            this.name = name;
            this.btnId = btnId;
            this.btnImgId = btnImgId;
        }
    }

    /**
     * Callbacks raised by this view. isFold and isUnfold report the emoji and plus panels
     * collapsing and expanding; the others report a chosen action or a finished message.
     */
    public interface OnDynamicSendListener {
        void onAtEvent();

        void onImageSelect();

        void onFileSelect();

        void onLocationSelect();

        void onMeetSelect();

        void onJimaoSelect();

        void onVideoMeetSelect();

        /**
         * filePath comes from VoiceRecorder.stopRecoding, and the length comes from
         * getVoiceDuration with a minimum of 1.
         */
        void onVoiceSend(String filePath, int lenght);

        /**
         * atIds is a JSON array string of mention ids, or null when the text has no AtContactSpan.
         */
        void onTextSend(String msg, String atIds);

        void onVoipSelect();

        void onVoipVideoSelect();

        void onLoadClouldMessage();

        void onMailSelect();

        void isFold();

        void isUnfold();
    }

    /**
     * Set by setData and cleared to null by finish(). Every call site checks for null, so events
     * arriving after finish are dropped.
     */
    OnDynamicSendListener dynamicSendListener;

    ImageButton mMemojiBtn;
    ImageButton mPlusBtn;
    Button mSendBtn;
    /**
     * Found in initView after the focus listener is installed. It is still in place before any
     * focus change can reach that listener.
     */
    RelativeLayout mRlEmojIcontainer;
    //加号布局
    LinearLayout mRlPlusContainer;

    /**
     * The host layout supplied through setData. Both the recording overlay and the first-use jimao
     * panel are added to it, so it must be non-null before either appears.
     */
    RelativeLayout mParentMainLayout;
    /**
     * Created on the first jimao click while the feature is unacknowledged, and reused after that.
     * The "know" click removes it from the host layout and sets it to null.
     */
    LinearLayout mJImaoAdContainer;
    /**
     * A value above 0 turns on draft save and restore. It also forms the prefix of the preference
     * keys "<viewId>_TASK_DETAIL_SAVE" and "<viewId>_TASK_EDIT_MODLE".
     */
    long viewId = 0;

    /**
     * Built in initView but attached only in setData's runnable, after the draft text is set.
     * Restoring a draft therefore neither triggers the @ picker nor runs the length checks.
     */
    TextWatcher textWatcher;

    /**
     * Each constructor runs initView, so the layout and listeners exist whichever inflation path
     * creates the view.
     */
    public DynamicSendView(Context context) {
        super(context);
        initView(context);
    }

    public DynamicSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DynamicSendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the bar, wires the fixed buttons and the talk view, and builds the text watcher and
     * focus listener. It also fills the emoji grid so that picked emoji are inserted into mSendEt.
     */
    private void initView(Context context) {
        inflate(context, R.layout.widget_dynamic_sendview, this);
        mMemojiBtn = (ImageButton) findViewById(R.id.emoji_btn);
        mMemojiBtn.setOnClickListener(this);
        mPlusBtn = (ImageButton) findViewById(R.id.plus_btn);
        mPlusBtn.setOnClickListener(this);
        mSendBtn = (Button) findViewById(R.id.send_btn);
        mSendBtn.setOnClickListener(this);
        mSendEt = (EmojiEditText) findViewById(R.id.send_et);
        mVoiceBtn = (ImageButton) findViewById(R.id.voice_btn);
        mVoiceBtn.setOnClickListener(this);
        mVoiceWorkingBtn = (TextView) findViewById(R.id.voice_working_btn);
        mVoiceWorkingBtn.setOnTouchListener(this);

        mRlPlusContainer = (LinearLayout) findViewById(R.id.plus_view_container);
        findViewById(R.id.get_plus_message_btn).setOnClickListener(this);

        textWatcher = new TextWatcher() {
            // A snapshot of the text before each edit. afterTextChanged uses it to tell typing
            // apart from deleting.
            String textBefore = null;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                textBefore = mSendEt.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                // The @ picker opens only when the text grew or kept its length. Typing turns "hi"
                // into "hi@" (2 to 3 characters) and fires onAtEvent. Deleting from "hi@x" to
                // "hi@" (4 to 3 characters) does not fire it.
                if (s.length() >= textBefore.length()) {
                    if (input.endsWith("@") && dynamicSendListener != null) {
                        dynamicSendListener.onAtEvent();
                    }
                }
                // In the normal mode the send button appears when there is text and disappears
                // when there is none. In noMediaModle it stays visible and only its enabled state
                // changes; mail mode keeps it enabled even when the box is empty.
                if (input.length() > 0 && mSendEt.isShown()) {
                    if (!noMediaModle) {
                        mSendBtn.setEnabled(true);
                        mSendBtn.setVisibility(View.VISIBLE);
                    } else {
                        mSendBtn.setEnabled(true);
                    }
                } else {
                    if (!noMediaModle) {
                        mSendBtn.setVisibility(View.GONE);
                    } else {
                        if (forMailView) {
                            mSendBtn.setEnabled(true);
                        } else {
                            mSendBtn.setEnabled(false);
                        }
                    }
                }

                // Cuts overlong text back to the limit. For example, with the limit at 3000 and a
                // paste that makes 3010 characters, the first 3000 characters are kept, the caret
                // is clamped to 3000 and a toast shows. The setText call runs this watcher again,
                // but that pass is within the limit, so it does not loop.
                if (s.length() > getMaxLen()) {
                    int selEndIndex = Selection.getSelectionEnd(s);
                    String newStr = input.substring(0, getMaxLen());
                    // toString() drops every span, so the emoji images are rebuilt from the plain
                    // truncated string.
                    mSendEt.setText(EmojiManager.getSmileySpan(newStr, mSendEt.getTextSize()));


                    if (selEndIndex > getMaxLen()) {
                        selEndIndex = getMaxLen();
                    }
                    // setText replaced the Editable, so the selection has to be set on the new
                    // text from getText(), not on s.
                    Selection.setSelection(mSendEt.getText(), selEndIndex);

                    Toast.makeText(getContext(), "消息最多输入" + getMaxLen() + "字", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The plus and emoji buttons switch the window to SOFT_INPUT_ADJUST_NOTHING. When the edit
        // gains focus, this switches back to resize mode. If either panel is open, the switch and
        // the closing of both panels wait 200 ms.
        mSendEt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The context must be an Activity, or these casts throw.
                    if (!mRlPlusContainer.isShown() && !mRlEmojIcontainer.isShown()) {
                        ((Activity) getContext()).getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        mRlPlusContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((Activity) getContext()).getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                                mRlPlusContainer.setVisibility(View.GONE);
                                mRlEmojIcontainer.setVisibility(View.GONE);
                            }
                        }, 200);

                    }
                    /**
                     * 如果聚焦且文本不为空则将发送按钮显示出来
                     */
                    if (!mSendBtn.isShown() && !(mSendEt.getText().toString().trim().length() <= 0)) {
                        mSendBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Assigned after the focus listener that reads it. That is safe only because focus
        // callbacks cannot run before initView returns.
        mRlEmojIcontainer = (RelativeLayout) findViewById(R.id.rl_emoji_container);

        // Wires the emoji grid inside this container to insert into mSendEt. The 0 argument is
        // passed through as given.
        new EmojiManager(getContext()).initEmojiGrid(mRlEmojIcontainer, mSendEt, 0);

    }

    /**
     * Used when no draft is restored. Non-empty text is placed with the caret at its end, the send
     * button is shown and the voice button is hidden. Null or empty text only disables send.
     */
    private void setEditText(String msgText) {
        if (!TextUtils.isEmpty(msgText)) {
            mSendEt.setText(msgText);
            mSendEt.setSelection(msgText.length());
            mSendBtn.setVisibility(View.VISIBLE);
            mVoiceBtn.setVisibility(View.GONE);
        } else {
            mSendBtn.setEnabled(false);
        }
    }

    /**
     * Changes only the key that the next finish() writes to. Restoring a draft happens only in
     * setData.
     */
    public void setViewId(long viewId) {
        this.viewId = viewId;
    }

    /**
     * 设置各种需要在此页面显示的参数
     *
     * @param viewId    作为该界面ID，大于0时将加载保存的草稿
     * @param listener  选择到不同的模块的各种监听
     * @param msgText   待显示的消息文本
     * @param hintText  空输入时输入框的显示
     * @param plugs     +号按钮可显示的各个图标枚举，将按照顺序显示
     * @param manLayout 窗口的主布局，要显示录音时的样子，需要对其二次添加控件
     */
    public void setData(long viewId, OnDynamicSendListener listener, final String msgText, final String hintText, final PLUG[] plugs, RelativeLayout manLayout) {
        this.dynamicSendListener = listener;
        this.viewId = viewId;
        mParentMainLayout = manLayout;

        // The fields above are set immediately, but everything else is posted to the UI queue. The
        // plug buttons, the new-feature icons and the speaker overlay therefore exist only once
        // this runnable has run.
        mSendEt.post(new Runnable() {
            @Override
            public void run() {
                if (DynamicSendView.this.viewId > 0L) {
                    // Reads the JSON draft that finish() wrote. It holds "text" plus an "atids"
                    // array whose entries have contactUid, showtext, start and end.
                    String saveEditText = TaskMgr.getInstance().getTaskPreferences().getString(DynamicSendView.this.viewId + "_TASK_DETAIL_SAVE", "");
                    if (!TextUtils.isEmpty(saveEditText) ) {
                        try {

                            JSONObject object = JSON.parseObject(saveEditText);
                            // Rebuilds each mention as an AtContactSpan at its saved offsets. For
                            // example, the text "hi @Ann " with start 3 and end 8 re-covers "@Ann
                            // ".
                            SpannableStringBuilder builder = new SpannableStringBuilder(object.getString("text"));

                            JSONArray atIds = object.getJSONArray("atids");
                            JSONObject onstone;
                            AtContactSpan atContactSpan;
                            // A missing "atids", offsets outside the text, or a draft that is not
                            // JSON all throw here. The catch then falls back to msgText. A
                            // plain-text draft comes about when finish() fails while building the
                            // JSON and saves the raw text instead.
                            int len = atIds.size();
                            for (int i = 0; i < len; i++) {
                                onstone = atIds.getJSONObject(i);
                                atContactSpan = new AtContactSpan(onstone.getString("contactUid"), onstone.getString("showtext"), 0);
                                atContactSpan.start = onstone.getIntValue("start");
                                atContactSpan.end = onstone.getIntValue("end");
                                builder.setSpan(atContactSpan, onstone.getIntValue("start"), onstone.getIntValue("end"),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            DynamicSendView.this.mSendEt.setText(builder);
                            DynamicSendView.this.mSendEt.setSelection(builder.length());
                            DynamicSendView.this.mSendBtn.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            setEditText(msgText);
                        }
                    } else {
                        // With a positive viewId and no saved draft, msgText is not shown; only
                        // send is disabled.
                        DynamicSendView.this.mSendBtn.setEnabled(false);
                    }

                    // Defaults to true, which is edit mode. When false, the bar reopens in record
                    // mode as it was left.
                    DynamicSendView.this.isEditModle = TaskMgr.getInstance().getTaskPreferences().getBoolean(DynamicSendView.this.viewId + "_TASK_EDIT_MODLE", true);

                    // Puts the bar into record mode the same way the voice button does: a single
                    // line, the hold-to-talk view visible, the keyboard icon, and send hidden if
                    // there is text.
                    if (!DynamicSendView.this.isEditModle) {
                        if (DynamicSendView.this.mSendEt.getMaxLines() > 1) {
                            DynamicSendView.this.mSendEt.setMaxLines(1);
                        }
                        DynamicSendView.this.mVoiceWorkingBtn.setVisibility(View.VISIBLE);
                        DynamicSendView.this.mVoiceBtn.setImageResource(R.drawable.msg_btn_keybord_slt);
                        if (DynamicSendView.this.mSendEt.getText().length() > 0) {
                            DynamicSendView.this.mSendBtn.setVisibility(View.GONE);
                        }
                    }
                } else {
                    setEditText(msgText);
                }
                // The steps run in order. The watcher is attached after the text is restored.
                // initPlugView runs before initNew and changePlusNewShow because both look up the
                // generated plug buttons by id. initRecordView needs mParentMainLayout, which was
                // set above.
                DynamicSendView.this.mSendEt.setHint(hintText);
                DynamicSendView.this.mSendEt.addTextChangedListener(textWatcher);
                DynamicSendView.this.initPlugView(plugs);
                DynamicSendView.this.initNew();

                DynamicSendView.this.initRecordView();
                DynamicSendView.this.changePlusNewShow();
            }
        });
    }

    /**
     * Inflates the speaker overlay and adds it to the host layout at WRAP_CONTENT size, centred
     * (rule 13 is CENTER_IN_PARENT). A null host layout throws here.
     */
    private void initRecordView() {
        this.mSpeakerLayout = ((LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.voice_record_layout, null));
        this.mSpeakerMsg = ((TextView) this.mSpeakerLayout.findViewById(R.id.speaker_msg));
        this.mLastTimeMsg = ((TextView) this.mSpeakerLayout.findViewById(R.id.lasttime_msg));
        this.mSpeakerImg = ((ImageView) this.mSpeakerLayout.findViewById(R.id.speaker_img));
        RelativeLayout.LayoutParams params_center = new RelativeLayout.LayoutParams(-2, -2);
        params_center.addRule(13);
        this.mParentMainLayout.addView(this.mSpeakerLayout, params_center);
    }

    /**
     * Creates one weighted button per plug in array order and skips the meeting plug when
     * tele-conference is off. The first four buttons go in row 1 and the rest in row 2. Empty
     * views then pad the last row so every button keeps the same width.
     */
    private void initPlugView(PLUG[] plugs) {
        if (plugs != null) {
            this.plugs = plugs;
            int len = plugs.length;
            LinearLayout plus_view_1 = (LinearLayout) findViewById(R.id.plus_view_1);
            LinearLayout plus_view_2 = (LinearLayout) findViewById(R.id.plus_view_2);

            int c = 0;
            // A width of 0 with weight 1 shares each row equally. The same params object is reused
            // for every button and every filler view.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1);
            params.weight = 1;
            for (PLUG plug : plugs) {
                if (AccountManager.getInstance().isShowTeleConf() || plug.btnId != R.id.send_plus_meet_btn) {
                    ++c;
                    Button button = new Button(getContext());
                    // Gives the button the enum's id so that onClick's id branches and the
                    // findViewById lookups elsewhere reach it.
                    button.setId(plug.btnId);
                    button.setBackground(null);
                    button.setText(plug.name);
                    button.setPadding(0, 0, 0, 0);
                    button.setTextColor(getContext().getResources().getColor(R.color.cor3));
                    button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                    button.setCompoundDrawablePadding(ThemeUtil.dpToPx(getContext(), 5));
                    button.setCompoundDrawablesWithIntrinsicBounds(0, plug.btnImgId, 0, 0);
                    button.setLayoutParams(params);
                    button.setOnClickListener(this);
                    // c counts only the buttons actually added, so a skipped meeting plug does not
                    // take a slot.
                    if (c > 4) {
                        plus_view_2.addView(button);
                    } else {
                        plus_view_1.addView(button);
                    }
                }
            }
            // Padding is based on the full array length. For example, 5 plugs give 8 - 5 = 3
            // fillers in row 2, and 3 plugs give 4 - 3 = 1 filler in row 1. With more than 8 the
            // result is negative, and the loop adds none.
            int size = (len > 4 ? 8 : 4) - len;
            for (int i = 0; i < size; ++i) {
                View view = new View(getContext());
                view.setLayoutParams(params);
                if (len > 4) {
                    plus_view_2.addView(view);
                } else {
                    plus_view_1.addView(view);
                }
            }
        }
    }

    /**
     * Controls the "new" dot on the plus button. Each of six features counts as used when its
     * preference flag is true or its button is not present. The dot is hidden only when cloud
     * message, jimao, voip, voip video, location and video meet all count as used.
     */
    private void changePlusNewShow() {
        boolean is_cloudmsg_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_cloudmsg", false);
        // For example, with only PIC and VOIP plugs, the jimao, video and location buttons are
        // absent and count as used. The dot then stays until the voip flag turns true on a voip
        // click.
        if (!is_cloudmsg_use) {

            View get_plus_message_btn = findViewById(R.id.get_plus_message_btn);
            if (get_plus_message_btn != null) {
                is_cloudmsg_use = false;
            } else {
                is_cloudmsg_use = true;
            }
        }

        boolean is_jimao_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_jimao", false);
        if (!is_jimao_use) {
            View send_plus_msm_btn = findViewById(R.id.send_plus_msm_btn);
            if (send_plus_msm_btn != null) {
                is_jimao_use = false;
            } else {
                is_jimao_use = true;
            }
        }
        boolean is_voip_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_voip", false);
        if (!is_voip_use) {

            View get_plus_message_btn = findViewById(R.id.send_plus_voip_btn);
            if (get_plus_message_btn != null) {
                is_voip_use = false;
            } else {
                is_voip_use = true;
            }
        }
        boolean is_voip_video_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_voip_video", false);
        if (!is_voip_video_use) {
            View get_plus_message_btn = findViewById(R.id.send_plus_voip_video_btn);
            if (get_plus_message_btn != null) {
                is_voip_video_use = false;
            } else {
                is_voip_video_use = true;
            }

        }
        boolean is_video_meet_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_video_meet", false);
        if (!is_video_meet_use) {
            View get_plus_message_btn = findViewById(R.id.send_plus_video_meet_btn);
            if (get_plus_message_btn != null) {
                is_video_meet_use = false;
            } else {
                is_video_meet_use = true;
            }

        }
        boolean is_location_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_location", false);
        if (!is_location_use) {
            View get_plus_message_btn = findViewById(R.id.send_location_message_btn);
            if (get_plus_message_btn != null) {
                is_location_use = false;
            } else {
                is_location_use = true;
            }

        }
        boolean is_email_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_email", false);
        if (!is_email_use) {
            findViewById(R.id.send_plus_email_btn);
        }


        if (is_cloudmsg_use && is_jimao_use && is_voip_use && is_voip_video_use && is_location_use && is_video_meet_use) {
            findViewById(R.id.plus_new_iv).setVisibility(View.GONE);
        } else {
            findViewById(R.id.plus_new_iv).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps each present but not-yet-used feature button to its "_new" icon. The matching onClick
     * branch sets the flag and restores the normal icon.
     */
    private void initNew() {
        boolean isKnow = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_cloudmsg", false);
        if (!isKnow) {
            Button get_plus_message_btn = (Button) findViewById(R.id.get_plus_message_btn);
            if (get_plus_message_btn != null) {
                get_plus_message_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.send_plus_cloud_msg_new, 0, 0);
            }
        }
        boolean is_jimao_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_jimao", false);
        if (!is_jimao_use) {
            Button send_plus_msm_btn = (Button) findViewById(R.id.send_plus_msm_btn);
            if (send_plus_msm_btn != null) {
                send_plus_msm_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.send_plus_jimao_new, 0, 0);
            }
        }
        boolean is_voip_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_voip", false);
        if (!is_voip_use) {

            Button send_plus_voip_btn = (Button) findViewById(R.id.send_plus_voip_btn);
            if (send_plus_voip_btn != null) {
                send_plus_voip_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.msg_tel_voice_new, 0, 0);
            }
        }
        boolean is_voip_video_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_voip_video", false);
        if (!is_voip_video_use) {
            Button send_plus_voip_video_btn = (Button) findViewById(R.id.send_plus_voip_video_btn);
            if (send_plus_voip_video_btn != null) {
                send_plus_voip_video_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.msg_tel_video_new, 0, 0);
            }
        }
        boolean is_video_meet_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_video_meet", false);
        if (!is_video_meet_use) {
            Button send_plus_video_meet_btn = (Button) findViewById(R.id.send_plus_video_meet_btn);
            if (send_plus_video_meet_btn != null) {
                send_plus_video_meet_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.msg_add_tel_new, 0, 0);
            }

        }
        boolean is_location_use = TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_location", false);
        if (!is_location_use) {
            Button send_plus_location_btn = (Button) findViewById(R.id.send_location_message_btn);
            if (send_plus_location_btn != null) {
                send_plus_location_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.send_plus_location_new, 0, 0);
            }
        }
    }

    /**
     * Set by hideMediaViewWithMail and hideMediaViewWithTiming. In this mode the watcher keeps
     * send visible and only toggles whether it is enabled.
     */
    private boolean noMediaModle = false;
    /**
     * Read by the voice and plus buttons to toggle modes. finish() saves it and setData restores
     * it under the view id.
     */
    private boolean isEditModle = true;//true是编辑模式，false是录音模式

    /**
     * Hides the voice button and fixes the edit margins. It leaves noMediaModle unchanged, so the
     * send button still appears and disappears with the text.
     */
    public void hideMediaView() {
        mVoiceBtn.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = (LayoutParams) mSendEt.getLayoutParams();
        params.setMargins(ThemeUtil.dpToPx(getContext(), 10), ThemeUtil.dpToPx(getContext(), 12),
                ThemeUtil.dpToPx(getContext(), 55), ThemeUtil.dpToPx(getContext(), 12));
        mSendEt.setLayoutParams(params);
    }

    private boolean forMailView = false;

    /**
     * Posted, so it applies after setData's runnable if that was posted first. It turns on mail
     * mode: a fixed 34 dp mail-style send button that stays enabled when empty, no plus or voice
     * buttons, and an icon hint.
     */
    public void hideMediaViewWithMail(final boolean mailListIsEmpty) {
        mSendEt.post(new Runnable() {
            @Override
            public void run() {
                noMediaModle = true;
                forMailView = true;
                mSendBtn.setVisibility(View.VISIBLE);
                mSendBtn.setBackgroundResource(R.drawable.public_btn_mail_normal_slt);
                LayoutParams param_send = (LayoutParams) mSendBtn.getLayoutParams();
                param_send.width = ThemeUtil.dpToPx(getContext(), 34f);
                param_send.height = ThemeUtil.dpToPx(getContext(), 34f);
                param_send.rightMargin = ThemeUtil.dpToPx(getContext(), 15f);
                mSendBtn.setLayoutParams(param_send);
                mSendBtn.setText(null);
                mPlusBtn.setVisibility(View.GONE);
                mVoiceBtn.setVisibility(View.GONE);
                String temp;
                // The hint text depends on the mail list: "new mail" when the list is empty,
                // "reply all" otherwise.
                if (mailListIsEmpty) {
                    temp = "# 新建邮件...";
                } else {
                    temp = "# 回复全部...";
                }
                SpannableStringBuilder hint = new SpannableStringBuilder(temp);
                // The span covers index 0 to 1, the leading "#", so the mail icon is drawn in its
                // place. Its size is textSize + 5 px square; a 42 px text size gives a 47 x 47
                // icon.
                hint.setSpan(new DynamicDrawableSpan(DynamicDrawableSpan.ALIGN_BOTTOM)
                {
                    @Override
                    public Drawable getDrawable() {
                        Drawable drawable = RCSApp.getInstance().getResources().getDrawable(R.drawable.email_edit_hint);
                        drawable.setBounds(0, 0, (int) mSendEt.getTextSize() + 5, (int) mSendEt.getTextSize() + 5);
                        return drawable;
                    }
                }, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                mSendEt.setHint(hint);
                LayoutParams params = (LayoutParams) mSendEt.getLayoutParams();
                params.setMargins(ThemeUtil.dpToPx(getContext(), 10), ThemeUtil.dpToPx(getContext(), 12),
                        ThemeUtil.dpToPx(getContext(), 55), ThemeUtil.dpToPx(getContext(), 12));
                mSendEt.setLayoutParams(params);
            }
        });
    }

    /**
     * Runs immediately, unlike the mail variant. It keeps the voice button but gives it the timing
     * image, and widens the left margin to 50 dp to leave room for it.
     */
    public void hideMediaViewWithTiming() {
        noMediaModle = true;
        mSendBtn.setVisibility(View.VISIBLE);
        mPlusBtn.setVisibility(View.GONE);
        mVoiceBtn.setImageResource(R.drawable.msg_btn_timing_slt);
        RelativeLayout.LayoutParams params = (LayoutParams) mSendEt.getLayoutParams();
        params.setMargins(ThemeUtil.dpToPx(getContext(), 50), ThemeUtil.dpToPx(getContext(), 12),
                ThemeUtil.dpToPx(getContext(), 55), ThemeUtil.dpToPx(getContext(), 12));
        mSendEt.setLayoutParams(params);
    }

    /**
     * Clearing the text runs the watcher, which hides send or disables it depending on the mode.
     */
    public void clearEdit() {
        mSendEt.setText("");
    }

    /**
     * Collapses both panels. Unlike onKeyBack, it reports the fold even when neither panel was
     * open.
     */
    public void pickUpView() {
        if (mRlPlusContainer.isShown()) {
            mRlPlusContainer.setVisibility(View.GONE);
        }
        if (mRlEmojIcontainer.isShown()) {
            mRlEmojIcontainer.setVisibility(GONE);
        }
        // Without a listener (none set, or cleared by finish()) the fold is not reported.
        if (dynamicSendListener != null) {
            dynamicSendListener.isFold();
        }
        KeyBoardUtil.isKeyboardShown(getContext(), mSendEt);
    }

    /**
     * Text made only of whitespace counts as no words.
     */
    public boolean editTextHasWord() {
        return mSendEt.getText().toString().trim().length() > 0;
    }

    /**
     * Call when leaving. For a positive viewId it saves the text and mention spans as JSON under
     * "<viewId>_TASK_DETAIL_SAVE", removing the key when the text is empty, and always saves the
     * mode. It then clears the listener. A box holding only whitespace returns "" but is still
     * saved as a draft.
     */
    public String finish() {
        MyLogger.getLogger().d("Dynamic view finish, viewId is " + viewId);
        String returnString = mSendEt.getText().toString();
        if (viewId > 0) {
            String saveEditText = returnString;
            try {
                if (!TextUtils.isEmpty(saveEditText)) {
                    JSONObject object = new JSONObject();
                    object.put("text", saveEditText);


                    // Offsets come from the Editable at save time through getSpanStart and
                    // getSpanEnd, so they follow any edits made after the mention was inserted.
                    Spannable sp = mSendEt.getText();

                    AtContactSpan[] spans = sp.getSpans(0, sp.length(), AtContactSpan.class);
                    if (spans != null && spans.length > 0) {
                        JSONArray userIds = new JSONArray();
                        for (AtContactSpan span : spans) {
                            //获取到sp中放置的contactUid和showtext.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("contactUid", span.contactUid);
                            jsonObject.put("showtext", span.showtext);
                            jsonObject.put("start", sp.getSpanStart(span));
                            jsonObject.put("end", sp.getSpanEnd(span));
                            userIds.add(jsonObject);
                        }
                        object.put("atids", userIds);
                    } else {
                        object.put("atids", new JSONArray());
                    }
                    // For example, "hi @Ann " with one mention is saved as {"text":"hi @Ann
                    // ","atids":[{"contactUid":…,"showtext":"@Ann ","start":3,"end":8}]}.
                    saveEditText = object.toJSONString();
                }
            } catch (Exception e) {
                MyLogger.getLogger().e("saveEditText do error", e);
            }

            if (!TextUtils.isEmpty(saveEditText)) {
                // commit() writes synchronously, so the draft is stored before this method
                // returns.
                TaskMgr.getInstance().getTaskPreferences().edit().putString(viewId + "_TASK_DETAIL_SAVE", saveEditText).commit();
            } else {
                TaskMgr.getInstance().getTaskPreferences().edit().remove(viewId + "_TASK_DETAIL_SAVE").commit();
            }
            TaskMgr.getInstance().getTaskPreferences().edit().putBoolean(viewId + "_TASK_EDIT_MODLE", isEditModle).commit();
        }
        // Cleared after saving, so no later click or recording result reaches the old listener
        // until setData is called again.
        dynamicSendListener = null;
        if (returnString.trim().length() == 0) {
            return "";
        }
        return returnString;
    }

    /**
     * Returns true only when it consumed the back press by closing an open panel. Returning false
     * lets the caller handle back normally.
     */
    public boolean onKeyBack() {
        if (mRlPlusContainer.isShown() || mRlEmojIcontainer.isShown()) {
            mRlPlusContainer.setVisibility(View.GONE);
            mRlEmojIcontainer.setVisibility(GONE);
            if (dynamicSendListener != null) {
                dynamicSendListener.isFold();
            }
            return true;
        } else {
            return false;
        }
    }

    public void addAtContact(Contact contact) {
        String atText = "@" + contact.getName() + " ";
        SpannableStringBuilder stringBulider = new SpannableStringBuilder(atText);
        int index = mSendEt.getSelectionStart();
        AtContactSpan span = new AtContactSpan(contact.getUid(), atText, 0);
        // span.start and span.end record the span's position when inserted (caret - 1 and that plus
        // the inserted length); finish() saves where the span sits in the text by then.
        span.start = index - 1;
        span.end = span.start + atText.length();
        stringBulider.setSpan(span, 0, atText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Editable editable = mSendEt.getText();
        editable.delete(index - 1, index);// 删除多余的"@"符号

        // The caret position is read again after the deletion because removing the "@" moved it
        // back by one.
        index = mSendEt.getSelectionStart();
        editable.insert(index, stringBulider);

        Selection.setSelection(editable, index + stringBulider.length());
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. The fixed controls and the generated plug buttons share this
        // one method.
        int id = v.getId();
        if (id == R.id.send_btn) {
            String tmp = mSendEt.getText().toString();
            // Mail mode sends even an empty box; otherwise text made only of whitespace is
            // ignored.
            if (forMailView || !TextUtils.isEmpty(tmp.trim())) {
                String sendText = mSendEt.getText().toString();
                Spannable sp = mSendEt.getText();

                AtContactSpan[] spans = sp.getSpans(0, sp.length(), AtContactSpan.class);
                if (spans != null && spans.length > 0) {
                    JSONArray userIds = new JSONArray();
                    for (AtContactSpan span : spans) {
                        //获取到sp中放置的contactUid和showtext.
                        if (span.contactUid.equals("at_all_flag_in_group")) {
                            userIds.add(span.contactUid);
                        } else {
                            userIds.add(span.contactUid + "_" + AccountManager.getInstance().getAccount().getLoginCorporation().getCorp_id());
                        }
                    }
                    if (dynamicSendListener != null) {
                        dynamicSendListener.onTextSend(sendText, userIds.toString());
                    }
                } else {
                    if (dynamicSendListener != null) {
                        dynamicSendListener.onTextSend(sendText, null);
                    }
                }
            }
        } else if (id == R.id.voice_btn) {
            // Edit to record: one line, the hold view shown, panels closed, the keyboard dismissed
            // and send hidden.
            if (isEditModle) {//编辑模式
                if (mSendEt.getMaxLines() > 1) {
                    mSendEt.setMaxLines(1);
                }
                mVoiceWorkingBtn.setVisibility(View.VISIBLE);
                mVoiceBtn.setImageResource(R.drawable.msg_btn_keybord_slt);
                isEditModle = false;
                if (mRlPlusContainer.isShown()) {
                    mRlPlusContainer.setVisibility(View.GONE);
                }
                if (mRlEmojIcontainer.isShown()) {
                    mRlEmojIcontainer.setVisibility(GONE);
                }
                mSendEt.clearFocus();
                KeyBoardUtil.isKeyboardShown(getContext(), mSendEt);
                if (mSendBtn.isShown()) {
                    mSendBtn.setVisibility(View.GONE);
                }
            } else {
                // Record to edit: four lines, the hold view hidden, focus and keyboard requested.
                // Requesting focus runs the focus listener, which shows send again if the box has
                // text.
                if (mSendEt.getMaxLines() == 1) {
                    mSendEt.setMaxLines(4);
                }
                mVoiceWorkingBtn.setVisibility(View.GONE);
                mVoiceBtn.setImageResource(R.drawable.msg_btn_voice_slt);
                isEditModle = true;
                mSendEt.requestFocus();
                KeyBoardUtil.openKeybord(getContext());
            }
        } else if (id == R.id.jimao_know) {
            TaskMgr.getInstance().getTaskPreferences().edit().putBoolean("use_plus_jimao", true).commit();
            mJImaoAdContainer.setVisibility(GONE);
            mParentMainLayout.removeView(mJImaoAdContainer);
            mJImaoAdContainer = null;
            changePlusNewShow();

            Button send_plus_msm_btn = (Button) findViewById(R.id.send_plus_msm_btn);
            send_plus_msm_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.send_plus_jimao, 0, 0);


            mRlPlusContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRlPlusContainer.setVisibility(View.GONE);
                }
            }, 200);
            if (dynamicSendListener != null) {
                dynamicSendListener.onJimaoSelect();
            }
        } else if (id == R.id.emoji_btn) {
            // Opening the emoji panel sets ADJUST_NOTHING and drops focus and the keyboard.
            // Closing only requests focus. The focus listener then sees the panel is showing and
            // hides both panels 200 ms later, restoring resize mode.
            if (!mRlEmojIcontainer.isShown()) {
                if (dynamicSendListener != null) {
                    dynamicSendListener.isUnfold();
                }
                ((Activity) getContext()).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                mRlEmojIcontainer.setVisibility(View.VISIBLE);
                if (mRlPlusContainer.isShown()) {
                    mRlPlusContainer.setVisibility(View.GONE);
                }

                mSendEt.clearFocus();
                KeyBoardUtil.closeKeybord(mSendEt, getContext());
            } else {
                if (dynamicSendListener != null) {
                    dynamicSendListener.isFold();
                }
                ((Activity) getContext()).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                mSendEt.requestFocus();
                KeyBoardUtil.openKeybord(getContext());
            }
        } else if (id == R.id.plus_btn) {
            // Works like the emoji toggle. Opening the plus panel also leaves record mode, so the
            // text box and its four lines return.
            if (!mRlPlusContainer.isShown()) {
                ((Activity) getContext()).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                mRlPlusContainer.setVisibility(View.VISIBLE);
                if (mRlEmojIcontainer.isShown()) {
                    mRlEmojIcontainer.setVisibility(GONE);
                }
                mSendEt.clearFocus();
                KeyBoardUtil.closeKeybord(mSendEt, getContext());
                if (!isEditModle) {
                    if (mSendEt.getMaxLines() == 1) {
                        mSendEt.setMaxLines(4);
                    }
                    mVoiceWorkingBtn.setVisibility(View.GONE);
                    mVoiceBtn.setImageResource(R.drawable.msg_btn_voice_slt);
                    isEditModle = true;
                }
            } else {
                ((Activity) getContext()).getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                mSendEt.requestFocus();
                KeyBoardUtil.openKeybord(getContext());
            }
        } else if (id == R.id.send_plus_image_btn) {
            // Logs a Umeng analytics event before notifying the listener.
            MobclickAgent.onEvent(getContext(), "MessageImage");
            if (dynamicSendListener != null) {
                dynamicSendListener.onImageSelect();
            }
            mRlPlusContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRlPlusContainer.setVisibility(View.GONE);
                }
            }, 200);
        } else if (id == R.id.get_plus_message_btn) {
            if (dynamicSendListener != null) {
                dynamicSendListener.onLoadClouldMessage();
            }
            // The flag, dot and icon update wait with the panel hide, 200 ms after the listener is
            // told.
            mRlPlusContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRlPlusContainer.setVisibility(View.GONE);
                    TaskMgr.getInstance().getTaskPreferences().edit().putBoolean("use_plus_cloudmsg", true).commit();
                    changePlusNewShow();
                    Button get_plus_message_btn = (Button) findViewById(R.id.get_plus_message_btn);
                    get_plus_message_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.send_plus_cloud_msg, 0, 0);
                }
            }, 200);
        } else if (id == R.id.send_plus_meet_btn) {
            if (dynamicSendListener != null) {
                dynamicSendListener.onMeetSelect();
            }

            mRlPlusContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRlPlusContainer.setVisibility(View.GONE);
                }
            }, 200);
        } else if (id == R.id.send_plus_video_meet_btn) {
            if (dynamicSendListener != null) {
                dynamicSendListener.onVideoMeetSelect();
            }
            // Marks video meetings as used, updates the dot, and restores the plain icon before
            // the delayed panel close.
            TaskMgr.getInstance().getTaskPreferences().edit().putBoolean("use_plus_video_meet", true).commit();
            changePlusNewShow();
            Button get_plus_message_btn = (Button) findViewById(R.id.send_plus_video_meet_btn);
            get_plus_message_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.msg_add_tel, 0, 0);
            mRlPlusContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRlPlusContainer.setVisibility(View.GONE);
                }
            }, 200);
        } else if (id == R.id.send_plus_msm_btn) {
            MobclickAgent.onEvent(getContext(), "MessageEmergency");
            // Once jimao has been acknowledged, the listener is called directly. Until then the
            // first-use panel is shown instead, and the listener is called only after "got it".
            if (TaskMgr.getInstance().getTaskPreferences().getBoolean("use_plus_jimao", false)) {
                if (dynamicSendListener != null) {
                    dynamicSendListener.onJimaoSelect();
                }

                mRlPlusContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRlPlusContainer.setVisibility(View.GONE);
                    }
                }, 200);
            } else {

                if (mJImaoAdContainer == null) {
                    mJImaoAdContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.fisrtuse_jimao_layout, null);
                    TextView textView = (TextView) mJImaoAdContainer.findViewById(R.id.jimao_know);
                    textView.setOnClickListener(this);
                    // MATCH_PARENT in both directions, aligned to the parent top (rule 10), so the
                    // panel covers the host layout.
                    RelativeLayout.LayoutParams params_center = new RelativeLayout.LayoutParams(-1, -1);
                    params_center.addRule(10);
                    mParentMainLayout.addView(mJImaoAdContainer, params_center);
                }
                mJImaoAdContainer.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.send_location_message_btn) {
            if (dynamicSendListener != null) {
                dynamicSendListener.onLocationSelect();
            }

            // Marks location as used and restores its plain icon.
            TaskMgr.getInstance().getTaskPreferences().edit().putBoolean("use_plus_location", true).commit();
            changePlusNewShow();
            Button get_plus_message_btn = (Button) findViewById(R.id.send_location_message_btn);
            get_plus_message_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.send_plus_location, 0, 0);
        } else if (id == R.id.send_plus_voip_btn) {

            if (dynamicSendListener != null) {
                dynamicSendListener.onVoipSelect();
            }
            // Marks voip as used before refreshing the dot, so the voip feature now counts as
            // used.
            TaskMgr.getInstance().getTaskPreferences().edit().putBoolean("use_plus_voip", true).commit();
            changePlusNewShow();
            Button get_plus_message_btn = (Button) findViewById(R.id.send_plus_voip_btn);
            get_plus_message_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.msg_tel_voice, 0, 0);
            mRlPlusContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRlPlusContainer.setVisibility(View.GONE);
                }
            }, 200);
        } else if (id == R.id.send_plus_voip_video_btn) {
            if (dynamicSendListener != null) {
                dynamicSendListener.onVoipVideoSelect();
            }
            // Same pattern as voip, using the video-call flag and icon.
            TaskMgr.getInstance().getTaskPreferences().edit().putBoolean("use_plus_voip_video", true).commit();
            changePlusNewShow();
            Button get_plus_message_btn = (Button) findViewById(R.id.send_plus_voip_video_btn);
            get_plus_message_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.msg_tel_video, 0, 0);
            mRlPlusContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRlPlusContainer.setVisibility(View.GONE);
                }
            }, 200);
        } else if (id == R.id.send_plus_email_btn) {
            if (dynamicSendListener != null) {
                dynamicSendListener.onMailSelect();
            }
            // The email flag and icon are updated here, but the email flag plays no part in the
            // dot check.
            TaskMgr.getInstance().getTaskPreferences().edit().putBoolean("use_plus_email", true).commit();
            changePlusNewShow();
            Button get_plus_email_btn = (Button) findViewById(R.id.send_plus_email_btn);
            get_plus_email_btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.email_icon, 0, 0);
            mRlPlusContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRlPlusContainer.setVisibility(View.GONE);
                }
            }, 200);
        }

    }

    /**
     * Remembers the plug array last given to initPlugView.
     */
    private PLUG[] plugs = null;

    /**
     * Set when the delayed start task runs, not when the finger goes down. The 800 ms check in
     * onTouch therefore measures time since recording began.
     */
    long voiceBtnDownTime = 0;
    /**
     * Vibrator pattern: no delay, then 200 ms on. Passing -1 as the repeat index plays it once.
     */
    private long[] vibratePattern = {0, 200};
    float downY = 0;
    /**
     * The upward drag distance that means cancel. It is computed once, on the first press, as one
     * sixth of the screen height.
     */
    int screenMoveH = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for every event keeps the move and up events coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startRecording();
            downY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Releasing before the posted start has run cancels it, so a tap never begins recording.
            if (mWantRecordTimer != null) {
                mWantRecordTimer.cancel();
                mWantRecordTimer.purge();
                mWantRecordTimer = null;
            }
            // For example, recording starts 200 ms after the press and the finger lifts 500 ms
            // later, which is under 800 ms. Level 0 shows "too short", and stopRecording then
            // discards the audio. A press that is already in the cancel state keeps level 4 so it
            // is discarded as a cancel.
            if (System.currentTimeMillis() - voiceBtnDownTime < 800) {
                if (mSpeakerImg.getDrawable().getLevel() != 4) {
                    MyLogger.getLogger().d("DynamicSendView::ACTION_UP, less 1s");
                    if (mSpeakerLayout.isShown()) {
                        setRecordingLevel(0);
                    }
                }
            }
            stopRecording();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (VoiceRecorder.getInstance().isRecording()) {
                // getY is relative to the talk view and goes negative above it. With a 1920 px
                // screen the threshold is 320 px. Dragging more than 320 px above the view's top
                // selects cancel, and moving back within range returns to level 1.
                if (event.getY() * (-1.0f) > screenMoveH) {
                    wantCancelRecording();
                } else {
                    if (mSpeakerImg.getDrawable().getLevel() == 4) {
                        stopCancelRecording();
                    }
                }
            }
        }
        return true;
    }


    /**
     * Recording is refused during an active VoIP call. Otherwise the actual start is deferred 200
     * ms on a Timer thread so that a quick tap can cancel it.
     */
    private void startRecording() {
        if (VoIPManager.getInstance().getCallState()) {
            Toast.makeText(RCSApp.getInstance(), "正在进行通话，请稍后再试", Toast.LENGTH_SHORT).show();
        } else {
            mVoiceWorkingBtn.setPressed(true);
            if (screenMoveH == 0) {
                screenMoveH = ScreenUtil.getScreenHeight(getContext()) / 6;
            }
            MyLogger.getLogger().d("DynamicSendView::startRecording, screenMoveH=" + screenMoveH);
            mWantRecordTimer = new Timer();
            mWantRecordTimer.schedule(new WantRecordTimerTask(), 200);
        }
    }

    private void wantCancelRecording() {
        MyLogger.getLogger().d("DynamicSendView::stopRecording, wantCancelRecording");
        setRecordingLevel(4);
        mVoiceWorkingBtn.setText("松开手指，取消发送");
    }

    private void stopCancelRecording() {
        MyLogger.getLogger().d("DynamicSendView::stopRecording, stopCancelRecording");
        setRecordingLevel(1);
        mVoiceWorkingBtn.setText("松开 结束");
    }


    /**
     * Called on release and when the 60 mark is reached. It stops the volume timer first so no
     * level update can change the decision below. Level 0 discards as too short, level 4 hides the
     * overlay and discards as cancelled, and any other level sends.
     */
    public void stopRecording() {
        MyLogger.getLogger().d("DynamicSendView::stopRecording");
        if (mCalculateRecordTimer != null) {
            mCalculateRecordTimer.cancel();
            mCalculateRecordTimer.purge();
            mCalculateRecordTimer = null;
        }
        mVoiceWorkingBtn.setText("按住 说话");
        mVoiceWorkingBtn.setPressed(false);
        if (VoiceRecorder.getInstance().isRecording()) {
            if (mSpeakerImg.getDrawable().getLevel() == 0) {
                VoiceRecorder.getInstance().discardRecording();
                return;
            } else if (mSpeakerImg.getDrawable().getLevel() == 4) {
                mSpeakerLayout.setVisibility(View.GONE);
                VoiceRecorder.getInstance().discardRecording();
                return;
            }
            mSpeakerLayout.setVisibility(View.GONE);

            // The duration is read before stopRecoding, while the recorder still reports it. A
            // value under 1 is sent as 1.
            int voice_len = VoiceRecorder.getInstance().getVoiceDuration();
            String amr_path = VoiceRecorder.getInstance().stopRecoding();

            if (dynamicSendListener != null) {
                dynamicSendListener.onVoiceSend(amr_path, voice_len < 1 ? 1 : voice_len);
            }

        }
    }

    /**
     * Level 0 shows "too short" and hides the overlay after 1 s. Level 4 applies the red cancel
     * style only once, even though it is called on every move event. Any other level shows the
     * normal hint.
     */
    private void setRecordingLevel(int level) {
        MyLogger.getLogger().d("DynamicSendView::setRecordingLevel, level=" + level);
        if (level == 0) {
            mSpeakerImg.setImageLevel(0);
            mSpeakerMsg.setText("录音时间过短");
            mSpeakerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSpeakerLayout.setVisibility(View.GONE);
                }
            }, 1000);
        } else if (level == 4) {
            if (mSpeakerImg.getDrawable().getLevel() != 4) {
                mSpeakerImg.setImageLevel(4);
                mSpeakerMsg.setText("松开手指，取消发送");
                mSpeakerMsg.setTextColor(Color.parseColor("#ff0003"));
                mSpeakerMsg.setBackgroundColor(Color.parseColor("#ebebeb"));
            }
        } else {
            mSpeakerImg.setImageLevel(level);
            mSpeakerMsg.setText("手指上滑，取消发送");
            mSpeakerMsg.setTextColor(Color.parseColor("#ffffff"));
            mSpeakerMsg.setBackgroundResource(0);
        }
    }

    /**
     * Acts only while the hold view is showing. For values 55 to 59 it replaces the speaker image
     * with the countdown 60 − t (5 down to 1), unless cancel is chosen. It vibrates once at 55 and
     * ends the recording at 60.
     */
    public void changeVoiceRecordTimer(RecordEvent recordEvent) {
        if (mVoiceWorkingBtn.isShown()) {
            int voiceRecordTime = recordEvent.getMsg();
            if (voiceRecordTime > 54 && voiceRecordTime < 60) {
                if (mSpeakerImg.getDrawable().getLevel() != 4) {
                    mLastTimeMsg.setText((60 - voiceRecordTime) + "");
                    if (mSpeakerImg.isShown()) {
                        mSpeakerImg.setVisibility(View.GONE);
                    }
                    if (!mLastTimeMsg.isShown()) {
                        mLastTimeMsg.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (voiceRecordTime == 55) {
                if (mVibrator == null) {
                    mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                }
                mVibrator.vibrate(vibratePattern, -1);// 调用震动
            }
            if (voiceRecordTime == 60) {
                MyLogger.getLogger().d("DynamicSendView::changeVoiceRecordTimer, voiceRecordTime is max");
                stopRecording();
            }
        }
    }

    /**
     * Runs on the Timer thread and posts to the UI thread. It maps volume to level = current × 3 /
     * max, with a minimum of 1; for example 50/100 gives 1 and 100/100 gives 3. Levels 0 and 4 are
     * never overwritten, so a cancel or too-short state survives.
     */
    private class CalculateRecordTimerTask extends TimerTask {
        @Override
        public void run() {
            DynamicSendView.this.mSpeakerLayout.post(new Runnable() {
                @Override
                public void run() {
                    int currentVolume = VoiceRecorder.getInstance().getVoice_volume();
                    int maxVolume = VoiceRecorder.getInstance().getMaxVoice_volume();
                    int level = (currentVolume * 3) / maxVolume;
                    level = (level < 1 ? 1 : level);
                    if (mSpeakerImg.getDrawable().getLevel() != 4 && mSpeakerImg.getDrawable().getLevel() != 0) {
                        mSpeakerImg.setImageLevel(level);
                    }
                }
            });
        }
    }


    /**
     * Runs 200 ms after the press and posts the start to the UI thread. On success it starts the
     * 100 ms volume timer, shows the overlay at level 1, hides the countdown and vibrates. On
     * failure it shows a toast, adding a permission note when the error text mentions
     * "permission".
     */
    private class WantRecordTimerTask extends TimerTask {
        @Override
        public void run() {
            DynamicSendView.this.mSpeakerLayout.post(new Runnable() {
                @Override
                public void run() {
                    // A release before this runs has already cancelled and cleared the timer, so
                    // the start is dropped.
                    if (DynamicSendView.this.mWantRecordTimer == null) {
                        return;
                    }
                    // Clearing the field marks the start as no longer pending, so a later release
                    // has nothing to cancel.
                    DynamicSendView.this.mWantRecordTimer = null;

                    MyLogger.getLogger().d("DynamicSendView::WantRecordTimerTask, start");
                    String errorTips = VoiceRecorder.getInstance().startRecording();
                    // Putting the literal first makes a null error result count as a failure
                    // without throwing.
                    if (!"success".equals(errorTips)) {
                        MyLogger.getLogger().d("DynamicSendView::WantRecordTimerTask, but record has error");
                        Toast.makeText(getContext(), "录音异常" + (errorTips != null && errorTips.contains("permission") ? "，没有权限" : ""), Toast.LENGTH_SHORT).show();
                    } else {
                        mCalculateRecordTimer = new Timer();
                        mCalculateRecordTimer.schedule(new CalculateRecordTimerTask(), 0, 100);
                        mVoiceWorkingBtn.setText("松开 结束");
                        mSpeakerLayout.setVisibility(View.VISIBLE);
                        mSpeakerImg.setImageLevel(1);
                        mSpeakerMsg.setText("手指上滑，取消发送");
                        mSpeakerMsg.setBackgroundResource(0);
                        mSpeakerMsg.setTextColor(Color.parseColor("#ffffff"));
                        if (!mSpeakerImg.isShown()) {
                            mSpeakerImg.setVisibility(View.VISIBLE);
                        }
                        if (mLastTimeMsg.isShown()) {
                            mLastTimeMsg.setVisibility(View.GONE);
                        }


                        if (mVibrator == null) {
                            mVibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        }
                        mVibrator.vibrate(vibratePattern, -1);// 调用震动
                    }
                    MyLogger.getLogger().d("DynamicSendView::WantRecordTimerTask, dododododo");
                    // Set on both success and failure, so the next release measures its 800 ms
                    // from this point.
                    voiceBtnDownTime = System.currentTimeMillis();
                }
            });
        }
    }
}
