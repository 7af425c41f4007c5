/*
 * Lets the user compose and post a work moment made of text, picked pictures, an optional link
 * preview card and a public/private flag. The draft text is restored per user from shared
 * preferences on open, saved when the user confirms abandoning it, and cleared on an empty exit or
 * a successful post. A trailing space typed into the editor, or an ECircleTextChange event, runs
 * URL detection, which fetches link info from the server and shows a card in place of the picture
 * picker. Publishing checks the network, shows a loading dialog, uploads any pictures through
 * UploadPicTask, then posts the create request; a result of "1" clears the draft, closes the
 * screen and broadcasts a MomentEvent.
 */
package com.evrerel.ercs.discover.workmoments.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import com.evrerel.ercs.app.event.workmoment.ECircleTextChange;
import com.evrerel.ercs.app.event.workmoment.MomentEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.NetUtil;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.upload.UploadPicTask;
import com.evrerel.ercs.common.view.dialog.DialogFragment;
import com.evrerel.ercs.common.view.dialog.SimpleDialog;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.discover.manager.DiscoversMgr;
import com.evrerel.ercs.discover.workmoments.widget.ECircleEditText;
import com.evrerel.ercs.discover.workmoments.widget.PickView;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.bean.Corporation;
import com.evrerel.ercs.main.manager.AccountManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.http.Header;

public class WorkMomentPublishActivity extends BaseEventActivity implements View.OnClickListener {
    private static final String TAG = WorkMomentPublishActivity.class.getSimpleName();
    /**
     * Suffix of the preferences key for the draft text; the full key is the current user id
     * followed by this string, so each account keeps its own draft.
     */
    private static final String MOMENT_PUBLISH_CACHE = "MOMENT_PUBLISH_CACHE";
    private TextView cancelPublish;
    private TextView publish;
    private ECircleEditText editText;
    private RoundImageView avatar;
    private TextView name;
    private ImageView mSelectStatusIv;
    /**
     * Public flag, false at start and flipped by the visibility row; createMoment sends it as
     * isPublic "1" or "0".
     */
    private boolean isSelect;
    private Context mContext;
    /**
     * Paths added from onActivityResult; hasComment and checkUrl read it, while the upload takes
     * its list from mPickView instead.
     */
    private List<String> mPicPaths;
    private Dialog publishDialog;
    PickView mPickView;
    private RelativeLayout urlcard;
    private TextView urlcard_title;
    private TextView urlcard_content;
    private RelativeLayout urlcard_loading;
    private ImageView urlcard_close;
    private ImageView dialog_iv_loading;//对话框--转圈图标
    private RelativeLayout urlcard_info;
    private RelativeLayout picLayout;
    private ImageView urlcard_img;
    private DialogFragment exitDialogFragment;

    /**
     * Link card data with subject, preview, picture and source keys; null means no card, and
     * hasComment counts a non-null value as content.
     */
    JSONObject urlHttpJSON;

    /**
     * The context is cast to Activity for the slide animation, so a non-Activity context throws
     * ClassCastException.
     */
    public static void showWorkMomentPublishActivity(Context context) {
        Intent intent = new Intent(context, WorkMomentPublishActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_moment_publish);
        mContext = this;
        setSwipeBackEnable(false);
        // initView must run first: initData restores the draft into editText and may show the link
        // card, both of which need the views found here.
        initView();
        initData();
    }

    private void initData() {
        mPicPaths = new ArrayList<>();
        // The positive ("放弃") action saves the trimmed text as this user's draft with a
        // synchronous commit before finishing, so abandoning still keeps the text for the next
        // visit.
        com.evrerel.ercs.common.view.dialog.Dialog.Builder builder = new SimpleDialog.Builder(R.style.AppThemeDialog_Light) {

            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                SharedPreferences.Editor editor = RCSApp.getInstance().getPreferences().edit();
                editor.putString(AccountManager.getInstance().getAccount().getUserId() + MOMENT_PUBLISH_CACHE, editText.getText().toString().trim());
                editor.commit();
                finishActivity();
                super.onPositiveActionClicked(fragment);
            }
        };

        ((SimpleDialog.Builder) builder).message("要放弃发布吗？").line(false, true)
                .positiveAction("放弃").negativeAction("取消");
        exitDialogFragment = DialogFragment.newInstance(builder);
        // Shown by publishMoment and dismissed on every failure and success path of the upload and
        // create calls.
        publishDialog = DialogFactory.getLoadingDialog(this, "发布中...");
        // mPicPaths is created above this call because the setText here fires MaxLengthWatcher,
        // whose enablePublish reads the list through hasComment.
        setContentCache();
        enablePublish();
    }

    private void setContentCache() {
        // With no saved draft the default "" gives an empty editor with the cursor at 0; otherwise
        // the cursor goes to the end of the restored text.
        String contentCache = RCSApp.getInstance().getPreferences().getString(AccountManager.getInstance().getAccount().getUserId() + MOMENT_PUBLISH_CACHE, "");
        editText.setText(contentCache);
        editText.setSelection(contentCache.length());
        // A restored draft containing a URL can fetch its link card straight away.
        checkUrl();
    }

    private void initView() {
        cancelPublish = (TextView) findViewById(R.id.tv_cancel);
        publish = (TextView) findViewById(R.id.tv_publish);
        editText = (ECircleEditText) findViewById(R.id.et_comment);
        mPickView = (PickView) findViewById(R.id.pics);
        mPickView.setContext(this);
        avatar = (RoundImageView) findViewById(R.id.iv_publisher_avatar);
        name = (TextView) findViewById(R.id.tv_publisher_name);
        urlcard = (RelativeLayout) findViewById(R.id.urlcard);
        urlcard_info = (RelativeLayout) findViewById(R.id.urlcard_info);
        urlcard_loading = (RelativeLayout) findViewById(R.id.urlcard_loading);
        urlcard_title = (TextView) findViewById(R.id.urlcard_title);
        urlcard_content = (TextView) findViewById(R.id.urlcard_content);
        urlcard_close = (ImageView) findViewById(R.id.urlcard_close);
        dialog_iv_loading = (ImageView) findViewById(R.id.dialog_iv_loading);
        urlcard_img = (ImageView) findViewById(R.id.urlcard_img);
        View selectStatus = findViewById(R.id.workmoments_select_visible);
        mSelectStatusIv = (ImageView) selectStatus.findViewById(R.id.is_cloud_select);
        selectStatus.setOnClickListener(this);


        cancelPublish.setOnClickListener(this);
        publish.setOnClickListener(this);
        urlcard_close.setOnClickListener(this);
        urlcard_info.setOnClickListener(this);

        setPersonInfo();

        // Caps the editor at 2000 characters; the watcher also keeps the publish button state and
        // link detection up to date.
        editText.addTextChangedListener(new MaxLengthWatcher(2000, editText));

    }

    private void checkUrl() {
        // Detection runs only while no pictures are picked and no card is shown, so pictures and a
        // link card never appear together and one card is shown at a time.
        if(mPicPaths.size() <= 0 && !urlcard.isShown()){
            // Scans the whole text, not just the last word, so the first URL found anywhere is the
            // one previewed.
            String url = getCompleteUrl(editText.getText().toString());
            if (url != null) {
                checkUrlHttp(url);
            }
        }
    }

    private void checkUrlHttp(final String url) {
        // Hides the picker and starts the spinner; both callbacks call loading(false) first so the
        // spinner stops on any outcome.
        loading(true);
        RequestParams requestParams = new RequestParams();
        requestParams.put("url",url);
        HttpEqClient.get(HttpEqClient.Corporation.getUrlInfo(),requestParams,new TextHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                loading(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                loading(false);
                // When parsing gives null, no card is shown and urlHttpJSON keeps whatever value
                // it had.
                com.alibaba.fastjson.JSONObject obj = JSON.parseObject(responseString);
                if(obj!=null){
                    urlHttpJSON = new JSONObject();
                    urlHttpJSON.put("subject", obj.getString("title"));
                    // A description is cut to 100 characters, e.g. 250 characters keeps the first
                    // 100 and 40 keeps all 40; an empty one falls back to the URL itself as
                    // preview text.
                    if (!TextUtils.isEmpty(obj.getString("description"))) {
                        String preview = obj.getString("description");
                        int len = preview.length();
                        urlHttpJSON.put("preview",  preview.substring(0, len > 100 ? 100 : len));
                    } else {
                        urlHttpJSON.put("preview",  url);
                    }
                    urlHttpJSON.put("picture", obj.getString("image"));
                    // The matched URL is kept as source so tapping the card opens it and the post
                    // carries it in its hyperlink field.
                    urlHttpJSON.put("source", url);
                    initUrlCard();
                }
            }
        });

    }

    private void loading(boolean open){
        if(open){
            // The loading image's drawable must be an AnimationDrawable, or this cast throws.
            AnimationDrawable animationDrawable = (AnimationDrawable) dialog_iv_loading.getDrawable();
            animationDrawable.start();
            mPickView.setVisibility(View.GONE);
            urlcard_loading.setVisibility(View.VISIBLE);
        }else{
            AnimationDrawable animationDrawable = (AnimationDrawable) dialog_iv_loading.getDrawable();
            animationDrawable.stop();
            // The picker comes back here even on success; initUrlCard then hides it again when the
            // card is shown.
            mPickView.setVisibility(View.VISIBLE);
            urlcard_loading.setVisibility(View.GONE);
        }
    }


    private void initUrlCard() {
        if (urlHttpJSON != null) {
            // The picture is loaded with DiscoversMgr's link display options.
            ImageLoader.getInstance().displayImage(urlHttpJSON.getString("picture"), urlcard_img, DiscoversMgr.getInstance().linkOptions);
            if (!TextUtils.isEmpty(urlHttpJSON.getString("subject"))) {
                urlcard_title.setText(urlHttpJSON.getString("subject"));
                urlcard_title.setVisibility(View.VISIBLE);
            } else {
                // An empty subject hides the title view. It is made visible again when a later
                // card has a title.
                urlcard_title.setVisibility(View.GONE);
            }
            urlcard_content.setText(urlHttpJSON.getString("preview"));
            // Card and picker swap visibility; closing the card reverses this.
            urlcard.setVisibility(View.VISIBLE);
            mPickView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first substring matching Android's Patterns.WEB_URL, or null when none matches;
     * later URLs in the text are ignored.
     */
    public static String getCompleteUrl(String text) {
        String ret = null;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            ret = matcher.group();
        }
        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked so the keyboard hides once per touch; the event is always
        // passed on to super so normal touch handling continues.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (KeyBoardUtil.isShouldHideKeyboard(v, event)) {
                KeyBoardUtil.closeKeybord((EditText) v, this);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void setPersonInfo() {
        Account account = AccountManager.getInstance().getAccount();
        String publishName = account.getName();
        String corporation = account.getLoginCorporation().getCorp_name();
        // Builds "name · corporation" and colours the two parts apart: with a 3-letter name and a
        // 4-letter corporation the string is 10 characters long, cor1 covers 0–3 and cor5 covers
        // 3–10, including the separator.
        String str = publishName + " · " + corporation;
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(str);
        stringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.cor1)), 0, publishName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cor5)), publishName.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        name.setText(stringBuilder);
        // Draws the avatar from the account's user id, avatar time and name.
        HeadImgCreate.getAvatarBitmap(avatar, account.getUserId(), account.getAvatarTime(), account.getName());
    }

    private void enablePublish() {
         // With nothing to publish the button is dimmed to half opacity and made unclickable, so
         // onClick never receives tv_publish in that state.
         if(hasComment()){
             publish.setAlpha(1);
             publish.setClickable(true);
         } else {
             publish.setAlpha((float) 0.5);
             publish.setClickable(false);
         }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                exitActivity();
                break;
            case R.id.tv_publish:
                MobclickAgent.onEvent(mContext, "YiQiCirclePublish");
                publishMoment();
                break;

            case R.id.workmoments_select_visible:
                // The icon is switched from the old value before the flag is flipped, so the icon
                // always shows the new state.
                if (isSelect) {
                    mSelectStatusIv.setImageResource(R.drawable.cloud_unselect);
                } else {
                    mSelectStatusIv.setImageResource(R.drawable.cloud_select);
                }
                isSelect = !isSelect;
                break;
            case R.id.urlcard_close:
                // Dropping the data removes the link from the post and re-allows checkUrl to
                // detect a URL on the next trigger.
                urlHttpJSON = null;
                urlcard.setVisibility(View.GONE);
                mPickView.setVisibility(View.VISIBLE);
                break;

            case R.id.urlcard_info:
                // Opens the link's source in the in-app web page, using its subject as the title.
                if (urlHttpJSON != null) {
                    RcsWebActivity.showActivity(this, urlHttpJSON.getString("subject"), urlHttpJSON.getString("source"));
                }
                break;
            default:
                break;
        }
    }

    private void publishMoment() {
        // Offline, the user only gets a toast; no dialog is shown and nothing is sent.
        if (!NetUtil.getNetworkState(mContext)) {
            Toast.makeText(mContext, "网络连接失败，请检查网络连接后重试！", Toast.LENGTH_SHORT).show();
            return;
        }
        publishDialog.show();
        uploadFile();
    }

    private void uploadFile() {
        // With no pictures the moment is created straight away; otherwise creation waits for
        // UploadPicTask to return the uploaded image JSON.
        List<String> urls = mPickView.getPicUrls();
        if (urls == null || urls.isEmpty()) {
            createMoment(null);
        } else {
            new UploadPicTask(new UploadPicTask.UploadPicListener() {
                @Override
                public void onFinish(String imgArray) {
                    // An empty result counts as an upload failure: the toast appears, the dialog
                    // closes and no create request is sent.
                    if (!TextUtils.isEmpty(imgArray)) {
                        createMoment(imgArray);
                    } else {
                        Toast.makeText(mContext, "发布失败", Toast.LENGTH_SHORT).show();
                        publishDialog.dismiss();
                    }
                }
            }).execute(urls.toArray(new String[urls.size()]));
        }
    }

    private void exitActivity() {
        // Anything to lose brings up the confirmation dialog; an empty composer removes this
        // user's stored draft and closes at once.
        if (hasComment()) {
            exitDialogFragment.show(getSupportFragmentManager(), "WORKMENT_PUBLISH_EXIT_FRAGMENT");
        } else {
            RCSApp.getInstance().getPreferences().edit().remove(AccountManager.getInstance().getAccount().getUserId() + MOMENT_PUBLISH_CACHE).commit();
            finishActivity();
        }
    }

    private void finishActivity() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }

    private boolean hasComment() {
        // Whitespace-only text does not count, but any picked picture path or a fetched link card
        // does.
        return !editText.getText().toString().trim().equals("") || mPicPaths.size() != 0 || urlHttpJSON != null;
    }

    private void createMoment(String imgArrayJSON) {
        Corporation corporation = AccountManager.getInstance().getAccount().getLoginCorporation();
        String user_id = AccountManager.getInstance().getAccount().getUserId();
        RequestParams requestParams = new RequestParams();
        // Content is sent untrimmed, unlike the saved draft; gid is the logged-in corporation id
        // and uid the current user.
        requestParams.add("gid", String.valueOf(corporation.getCorp_id()));
        requestParams.add("uid", user_id);
        requestParams.add("isPublic", isSelect ? "1" : "0");
        requestParams.add("content", editText.getText().toString());
        // The link goes out only while its card is visible as well as loaded.
        if (urlHttpJSON != null && urlcard.isShown()) requestParams.add("hyperlink", urlHttpJSON.toJSONString());
        if (!TextUtils.isEmpty(imgArrayJSON)) requestParams.add("img", imgArrayJSON);

        HttpEqClient.post(HttpEqClient.Workmoment.get_workmoment_create_moment(), requestParams, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                publishDialog.dismiss();
                Toast.makeText(mContext, "发布失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                publishDialog.dismiss();
                // Success needs both HTTP 200 and a trimmed "result" of "1"; any other result only
                // shows the failure toast and keeps the screen open.
                if (statusCode == 200) {
                    com.alibaba.fastjson.JSONObject obj = JSONObject.parseObject(responseString);
                    String status = obj.getString("result");
                    if (status != null && status.trim().equals("1")) {
                        // The draft is removed before finishing so the next open starts empty.
                        RCSApp.getInstance().getPreferences().edit().remove(AccountManager.getInstance().getAccount().getUserId() + MOMENT_PUBLISH_CACHE).commit();
                        finishActivity();
                        // Posted after finishing so listeners elsewhere can refresh with the new
                        // moment.
                        EventBus.getDefault().post(new MomentEvent(MomentEvent.MOMENT_PUBLISH));
                    } else
                        Toast.makeText(mContext, "发布失败", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(mContext, "发布失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and sent through the same exit check as the cancel button, so unsaved
        // content always prompts first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1 are handled, with picture paths read from the
        // "select_imgs" extra.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            List<String> paths = data.getStringArrayListExtra("select_imgs");
            if(paths!=null&&paths.size()>0){
                mPicPaths.addAll(paths);
                enablePublish();
            }
            // The picker receives the returned list on every handled result, even when it is
            // empty.
            mPickView.add(paths);
        }
    }

    @Override
    public void onEventMainThread(IEventType iEventType) {
        if(iEventType instanceof ECircleTextChange){
            checkUrl();
        }
    }

    /**
     * Text watcher that refreshes the publish button on every change, trims the text to maxLen
     * with a toast, and starts link detection when the text ends with a space.
     */
    public class MaxLengthWatcher implements TextWatcher {

        private int maxLen = 0;
        private EditText editText = null;

        public MaxLengthWatcher(int maxLen, EditText editText) {
            this.maxLen = maxLen;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs first so the button state follows every edit, including the truncating setText
            // below.
            enablePublish();
            // 得到输入框的所有文字内容
            Editable editable = editText.getText();
            // 得到总文字的长度。
            int len = editable.length();
            // 判断文字长度
            if (len > maxLen) {
                // 得到EditText 光标位置。
                int selEndIndex = Selection.getSelectionEnd(editable);
                // 字符串的内容就是输入的文本
                String str = editable.toString();
                // 截取前 maxLen 个字符串。
                String newStr = str.substring(0, maxLen);
                // 设置到控件中。
                editText.setText(newStr);
                // 操作赋值后，重新获取editable对象
                editable = editText.getText();
                // E.g. pasting to 2010 characters with the cursor at 2010 leaves 2000 characters
                // and clamps the cursor to 2000; the setText re-enters this method at exactly 2000
                // characters, so no second cut happens.
                int newLen = editable.length();
                // 操作后判段光标位置
                if (selEndIndex > newLen) {
                    selEndIndex = editable.length();
                }
                // 设置新光标所在的位置。
                Selection.setSelection(editable, selEndIndex);
                Toast.makeText(mContext, "最多输入" + maxLen + "个字符", Toast.LENGTH_SHORT).show();
            }

            // len is the length before any cut while editable is the text after it; a trailing
            // space marks the end of a typed word, which is when a just-finished URL gets checked.
            if(len >0 && editable.charAt(editable.length() - 1) == ' '){
                checkUrl();
            }
        }
    }

    /**
     * A picture picked for the moment: its local path and, once uploaded, the links the upload
     * service returned for it.
     */
    public static class PicInfo {
        /**
         * Local file path of the picked picture.
         */
        public String path;
        public com.evrerel.ercs.discover.workmoments.bean.ImageBean image;

        public PicInfo(String path) {
            this.path = path;
        }
    }
}
