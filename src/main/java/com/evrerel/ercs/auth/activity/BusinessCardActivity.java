/*
 * Lets the signed-in user view, create, change or remove a single business card text of up to 62
 * characters, by calling AccountManager's card requests and reacting to the BusinessCardEvent
 * results they post. On create it queries the stored card only when checkMobileSType(1, phone)
 * passes; otherwise a blocking warning closes the screen. The query result fills the input and
 * sets oldCard, originText and mRuleId, and the title-bar button then picks add, update or delete
 * from oldCard and the trimmed input. Each success event closes the screen, and the back key and
 * navigation button compare the input with originText before leaving.
 */
package com.evrerel.ercs.auth.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.BusinessCardEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.PhoneInfoUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.main.manager.AccountManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusinessCardActivity extends BaseEventActivity implements View.OnClickListener {
    private EditText mInputCardDynamic;
    private TextView mRemainCount;
    private TextView mAboutText;
    private TextView tv_title_bar_next;
    /**
     * Drives both the LengthFilter and the remaining-count label, so changing it keeps the limit
     * and the counter in step.
     */
    private int maxLen = 62;
    private Dialog waitingDialog;
    /**
     * Rule identifier from the last query, add or update result; it is passed to updateCard and
     * deleteCard and cleared after a delete.
     */
    private String mRuleId = "";
    /**
     * Card text the server holds as far as this screen knows: empty sends onClick down the add
     * path, non-empty down the update or delete path.
     */
    private String oldCard = "";
    /**
     * Baseline for the unsaved-changes check; it is set only when the query returns a non-empty
     * sign, so with no stored card any typed text counts as a change.
     */
    private String originText = "";
    private Dialog exitDialog;

    public static void showActivity(Context context) {
        Intent intent = new Intent(context, BusinessCardActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_card);
        initView();
        setListener();
        // The loading dialog is shown before the query so it covers the wait; the result event
        // handler dismisses it.
        if (PhoneInfoUtil.checkMobileSType(1, AccountManager.getInstance().getAccount().getPhone())) {
            showDialog();
            AccountManager.getInstance().queryCard();
        } else {
            showDialogWarming(getString(R.string.not_support_card));
        }
    }

    private void initView() {
        setTitle(getString(R.string.card_title));
        initNavigation(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same check as the back key: leave at once when nothing changed, otherwise ask
                // first.
                if (!mInputCardDynamic.getText().toString().equals(originText)) {
                    showExitTip();
                } else {
                    finish();
                }
            }
        });
        mInputCardDynamic = (EditText) findViewById(R.id.input_card_dynamic);
        mRemainCount = (TextView) findViewById(R.id.remain_word_count);
        mAboutText = (TextView) findViewById(R.id.about_card_text);
        tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
        tv_title_bar_next.setOnClickListener(this);

        // Filters run in order, so the length limit sees text already stripped of emoji and
        // removed characters do not count toward the 62.
        mInputCardDynamic.setFilters(new InputFilter[]{new EmojiFilter(), new InputFilter.LengthFilter(maxLen)});
        waitingDialog = DialogFactory.getLoadingDialog(this, getString(R.string.card_loading));
    }

    private void setListener() {
        mInputCardDynamic.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The save button is visible only while the field has focus; clearFocus after a
                // result therefore hides it again.
                if (!mInputCardDynamic.isFocused()) {
                    //失去焦点
                    tv_title_bar_next.setVisibility(View.GONE);
                } else {
                    //获得焦点
                    tv_title_bar_next.setVisibility(View.VISIBLE);
                }
            }
        });
        mInputCardDynamic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Editable editable = mInputCardDynamic.getText();
                // Counts down from maxLen, e.g. 20 characters typed shows 42. setText from the
                // query also fires this watcher, so the label is right after loading.
                mRemainCount.setText((maxLen - editable.length()) + "");

                // Disabled only when the input is blank and there was no stored card; with a
                // stored card, clearing the input keeps the button enabled so the delete path can
                // run.
                if (TextUtils.isEmpty(editable.toString().trim()) && TextUtils.isEmpty(originText)) {
                    tv_title_bar_next.setAlpha(0.4f);
                    tv_title_bar_next.setEnabled(false);
                } else {
                    tv_title_bar_next.setAlpha(1.0f);
                    tv_title_bar_next.setEnabled(true);
                }
            }
        });
        mAboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The about page opens only when ViewUtil.canClick returns true.
                if (ViewUtil.canClick()) {
                    RcsWebActivity.showActivity(BusinessCardActivity.this, getString(R.string.card_about_title), HttpEqClient.getAboutCardUrl());
                }
            }
        });
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if (iEventType instanceof BusinessCardEvent) {
            BusinessCardEvent event = (BusinessCardEvent) iEventType;
            switch (event.getStatus()) {
                case BusinessCardEvent.CARD_REQUEST_FAIL:
                    MyLogger.getLogger().i("请求失败");
                    Toast.makeText(BusinessCardActivity.this, getString(R.string.msg_operate_fail), Toast.LENGTH_SHORT).show();
                    dismissDialog();
                    return;
                case BusinessCardEvent.CARD_QUERY_SUCCESS:
                    MyLogger.getLogger().i("查询成功");
                    mRuleId = event.getMsg().getRuleID();
                    oldCard = event.getMsg().getSign();
                    // setText fires the watcher before originText is updated; an empty stored sign
                    // leaves originText unchanged.
                    mInputCardDynamic.setText(oldCard);
                    if (!TextUtils.isEmpty(oldCard)) {
                        originText = oldCard;
                    }
                    break;
                case BusinessCardEvent.CARD_ADD_SUCCESS:
                    MyLogger.getLogger().i("添加成功");
                    mRuleId = event.getMsg().getRuleID();
                    // After an add, the submitted input becomes the known stored card.
                    oldCard = mInputCardDynamic.getText().toString();
                    // The toast uses the application object as context because the activity
                    // finishes right after.
                    Toast.makeText(RCSApp.getInstance(), event.getMsg().getResultDesc(), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case BusinessCardEvent.CARD_UPDATE_SUCCESS:
                    MyLogger.getLogger().i("更新成功");
                    mRuleId = event.getMsg().getRuleID();
                    Toast.makeText(BusinessCardActivity.this, event.getMsg().getResultDesc(), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case BusinessCardEvent.CARD_DELETE_SUCCESS:
                    MyLogger.getLogger().i("删除成功");
                    Toast.makeText(this, event.getMsg().getResultDesc(), Toast.LENGTH_SHORT).show();
                    oldCard = "";
                    mRuleId = "";
                    finish();
                    break;
                case BusinessCardEvent.CARD_ERROR_REASON:
                    dismissDialog();
                    // Only this result code shows the blocking warning whose OK closes the screen;
                    // other codes toast and keep the user on the page.
                    if (event.getMsg().getResultCode().equals("HY0001")) {
                        showDialogWarming(event.getMsg().getResultDesc());
                    } else {
                        Toast.makeText(this, event.getMsg().getResultDesc(), Toast.LENGTH_SHORT).show();
                    }
                    return;
            }
            dismissDialog();
            mInputCardDynamic.clearFocus();
        }
    }

    /**
     * Removes emoji characters from the entered text.
     */
    class EmojiFilter implements InputFilter {
        /**
         * The pattern matches a surrogate pair in the U+1F000–U+1F7FF range, or a single
         * U+2600–U+27FF character other than the listed code points.
         */
        private String emojiRule = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff&&[^\\u2762\\u261B\\u2727\\u2661\\u266A\\u2606\\u2605\\u2704\\u2718\\u2765\\u2665\\u273F]]";
        private Pattern emojiPattern = Pattern.compile(emojiRule, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Matches against the whole source rather than only start to end; when any match
            // exists all matches are removed, e.g. "hi" followed by U+1F600 becomes "hi",
            // otherwise the source is returned unchanged.
            Matcher emojiMatcher = emojiPattern.matcher(source);
            if (emojiMatcher.find()) {
                return emojiMatcher.replaceAll("");
            }
            return source;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, whether the screen closes or the exit prompt is
        // shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!mInputCardDynamic.getText().toString().equals(originText)) {
                showExitTip();
            } else {
                finish();
            }
            return true;
        }
        // Other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void showDialog() {
        // Skips showing over an activity that is already finishing.
        if (waitingDialog != null && !BusinessCardActivity.this.isFinishing()) {
            waitingDialog.show();
        }
    }

    private void dismissDialog() {
        // Checking isShowing lets every event path call this safely even when no dialog is up.
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    private void showDialogWarming(String tip) {
        // Builds a dialog with only an OK action that finishes the activity, so the user can only
        // leave this screen from it.
        com.evrerel.ercs.common.view.dialog.Dialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                finish();
                super.onPositiveActionClicked(fragment);
            }
        };

        ((SimpleDialog.Builder) builder).message(tip)
                .line(true, true)
                .cancel(false, false)
                .positiveAction(getString(R.string.dialog_ok));

        DialogFragment fragment = DialogFragment.newInstance(builder);
        // Non-cancelable, so the back key cannot dismiss it and leave the screen open.
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "");
    }


    private void showExitTip() {
        // A new dialog is built on each call; the cancel listener is empty so the screen stays,
        // and the exit listener finishes without saving.
        exitDialog = DialogFactory.getConfirmDialog(this, "你输入的工作名片还没有保存，是否退出？", "取消", "退出", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        exitDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_bar_next:
                // Without a network connection only a toast is shown and no request is sent.
                if (NetUtil.getNetworkState(this)) {
                    KeyBoardUtil.closeKeybord(mInputCardDynamic, this);
                    // The dialog is shown before the request and closed by the result event, or
                    // right away on the no-op path.
                    showDialog();
                    // Blank checks use the trimmed text but the untrimmed text is sent; e.g.
                    // stored "Sales" with input "   " deletes, while empty oldCard with blank
                    // input sends nothing and just clears focus.
                    if (TextUtils.isEmpty(oldCard)) {
                        if (!TextUtils.isEmpty(mInputCardDynamic.getText().toString().trim())) {
                            MyLogger.getLogger().i("新建");
                            AccountManager.getInstance().addCard(mInputCardDynamic.getText().toString());
                        } else {
                            mInputCardDynamic.clearFocus();
                            dismissDialog();
                            MyLogger.getLogger().i("无操作");
                        }
                    } else {
                        if (TextUtils.isEmpty(mInputCardDynamic.getText().toString().trim())) {
                            MyLogger.getLogger().i("删除");
                            AccountManager.getInstance().deleteCard(mRuleId);
                        } else {
                            MyLogger.getLogger().i("更新");
                            AccountManager.getInstance().updateCard(mRuleId, mInputCardDynamic.getText().toString());
                        }
                    }
                } else {
                    Toast.makeText(this, getResources().getString(R.string.mail_no_available_network_tips), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
