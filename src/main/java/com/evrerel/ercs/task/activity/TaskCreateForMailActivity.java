/*
 * Turns a mail message into a task. The caller passes the mail's uid, subject, html body,
 * abstract, sender, time and attachment list through showActivity, and the screen shows the quoted
 * mail above an editor for the task text. Pressing OK validates the input. AttachmentUploadAsync
 * then uploads inline attachments off the main thread and rewrites their cid references before
 * createTask hands the text and a JSON quote to TaskMgr. The outcome arrives later as a
 * TaskChangeEvent; on success the mail is flagged, a list refresh is posted, the uid is returned
 * and the screen closes.
 */
package com.evrerel.ercs.task.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.mail.MailListChangeEvent;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DateUtils;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.mail.mailstore.LocalStore;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.mail.view.MessageWebView;
import com.evrerel.ercs.task.manager.TaskMgr;

import de.greenrobot.event.EventBus;

import java.io.File;

public class TaskCreateForMailActivity extends BaseEventActivity {

	/**
	 * Intent extra keys: showActivity writes them and onCreate reads them back, so both sides must
	 * keep using these same constants.
	 */
	public static final String INTENT_TASK_MAIL_UID = "uid";
	public static final String INTENT_TASK_TITLE = "message";
	public static final String INTENT_TASK_CONTENT = "content";
	public static final String INTENT_TASK_ABSTRACT = "abstractinfo";
	public static final String INTENT_TASK_MAIL_SENDER = "sender";
	public static final String INTENT_TASK_INTERNAL_TIME = "time";
	public static final String INTENT_ATTACHMENT_JSONOBJ = "attachmentjson";

	public static final int START_CHANGE_MAIL_TO_TASK_CODE = 9982;
	public static final int CHANGE_MAIL_TO_TASK_SUCCESS_CODE = 9983;
	private EditText mCreateTv;
	private MessageWebView mQuotedHTML;
	private TextView mailSubject;
	private TextView mailReference;

	private Dialog mLoadingDialog;
	private MenuItem mActionitem;
	private JSONArray attachmentArray;
	private String uid;
	private String htmlContent;
	private String htmlSubject;
	private String abstractInfo;
	private Long internalTime;
	private String sendInfo;

	/**
	 * Starts the screen for a result with START_CHANGE_MAIL_TO_TASK_CODE, so mCon must be an
	 * Activity or the cast throws ClassCastException; the result later carries the mail uid under
	 * "uid".
	 */
	public static void showActivity(Context mCon, String uid, String title, String content, String abstractInfo, String sender, Long time, String attachemtsJson) {
		Intent mIntent = new Intent(mCon, TaskCreateForMailActivity.class);
		mIntent.putExtra(INTENT_TASK_MAIL_UID, uid);
		mIntent.putExtra(INTENT_TASK_TITLE, title);
		mIntent.putExtra(INTENT_TASK_CONTENT, content);
		mIntent.putExtra(INTENT_TASK_ABSTRACT, abstractInfo);
		mIntent.putExtra(INTENT_TASK_MAIL_SENDER, sender);
		mIntent.putExtra(INTENT_TASK_INTERNAL_TIME, time);
		mIntent.putExtra(INTENT_ATTACHMENT_JSONOBJ, attachemtsJson);
		((Activity) mCon).startActivityForResult(mIntent, START_CHANGE_MAIL_TO_TASK_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras there is nothing to quote, so the screen closes before any layout is set.
		if (getIntent() == null || getIntent().getExtras() == null) {
			finishActivity();
			return;
		} else {
			uid = getIntent().getStringExtra(INTENT_TASK_MAIL_UID);
			htmlContent = getIntent().getStringExtra(INTENT_TASK_CONTENT);
			htmlSubject = getIntent().getStringExtra(INTENT_TASK_TITLE);
			// A missing time extra becomes 0, and the header then formats that value as the mail
			// time.
			internalTime = getIntent().getLongExtra(INTENT_TASK_INTERNAL_TIME, 0);
			sendInfo = getIntent().getStringExtra(INTENT_TASK_MAIL_SENDER);

			// The attachment list arrives as a JSON string and is parsed once here; doInBackground
			// walks this array later.
			attachmentArray = JSON.parseArray(getIntent().getStringExtra(INTENT_ATTACHMENT_JSONOBJ));

			abstractInfo = getIntent().getStringExtra(INTENT_TASK_ABSTRACT);

			setContentView(R.layout.activity_task_create_mail);
			initView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_create_task, menu);
		// Kept so the OK item can be disabled while the upload and save run, and re-enabled by the
		// event handler.
		mActionitem = menu.findItem(R.id.action_ok);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_ok) {
			saveTask();

		}
		return super.onOptionsItemSelected(item);
	}

	protected void initView() {
		setTitle(getResources().getString(R.string.create_task));
		initNavigation(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});

		mailReference = (TextView) findViewById(R.id.message_info);
		// Header line above the quote, built from the formatted mail time and the sender text up
		// to its first ';'.
		mailReference.setText("在" + DateUtils.getYearMonthDayHhMin(internalTime) + "," + extractSenderInfo(sendInfo) + "写道：");
		mCreateTv = (EditText) findViewById(R.id.create_tv);
		
		mQuotedHTML = (MessageWebView) findViewById(R.id.message_body);
		mQuotedHTML.configure(false);
		mQuotedHTML.setWebViewClient(new WebViewClient() {
			 
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes every navigation, so tapping a link in the quoted mail
                // opens nothing.
                return true;//无论点击任何链接都无反应
            }
            
      });
		mQuotedHTML.setText(htmlContent);
	}

	private void setResultToMailDetailActivity() {
		Intent returnIntent = new Intent();
		// The mail detail screen receives the uid back so it knows which mail became a task.
		returnIntent.putExtra("uid", uid);
		setResult(Activity.RESULT_OK, returnIntent);
	}

	private void finishActivity() {
		finish();
	}

	/** Closes the loading dialog, lets the user try again and says that the task was not created. */
	private void showCreateFailed() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		mActionitem.setEnabled(true);
		mCreateTv.setEnabled(true);
		Toast.makeText(TaskCreateForMailActivity.this, getResources().getString(R.string.create_task_error),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onEventMainThread(IEventType type) {
		if (type instanceof TaskChangeEvent) {
			TaskChangeEvent event = (TaskChangeEvent) type;
			// Action 3 is handled as success and -4 as failure; any other action is ignored, which
			// leaves the dialog showing and the inputs disabled.
			if (event.getAction() == TaskChangeEvent.RESULT_ADD) {
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				mActionitem.setEnabled(true);
				mCreateTv.setEnabled(true);
				// Flags the mail before finishing, so the list refresh posted next sees the task
				// mark.
				updateMailTaskFlag();
				EventBus.getDefault().post(new MailListChangeEvent());
				setResultToMailDetailActivity();
				finishActivity();

			} else if (event.getAction() == TaskChangeEvent.ACTION_ERROR_ADD) {
				showCreateFailed();
			}
		}

	}

	/**
	 * Both the task text and the mail body must be non-empty. Only then are the OK item and editor
	 * disabled, so a second tap cannot start a second upload.
	 */
	private void saveTask() {
		String createInfo = mCreateTv.getText().toString();

		if (TextUtils.isEmpty(createInfo)) {
			Toast.makeText(this, getResources().getString(R.string.no_content_for_create), Toast.LENGTH_SHORT).show();
			mCreateTv.requestFocus();
		} else if (TextUtils.isEmpty(htmlContent)) {
			Toast.makeText(this, "邮件无内容，不可转为事儿！", Toast.LENGTH_SHORT).show();
		} else {
			mActionitem.setEnabled(false);
			mCreateTv.setEnabled(false);
			new AttachmentUploadAsync(attachmentArray, createInfo).execute();
		}
	}

	private void createTask(String createInfo) {
			String htmlContent=this.htmlContent;
			JSONObject quote = new JSONObject();
			quote.put("type", "mail");
			// Rewrites GB2312 and GBK charset declarations to UTF8, in all-upper or all-lower case
			// only: "charset=gbk" becomes "charset=UTF8", while a mixed spelling such as
			// "charset=Gbk" stays as it is.
			quote.put("html", this.htmlContent.replace("charset=GB2312", "charset=UTF8")
					.replace("charset=gb2312", "charset=UTF8").replace("charset=GBK", "charset=UTF8")
					.replace("charset=gbk", "charset=UTF8"));
			quote.put("subject", htmlSubject);
			quote.put("time", internalTime);
			// The sender stored in the quote is cut at the first ';', the same as in the header
			// line.
			quote.put("sender", extractSenderInfo(sendInfo));

			String regexstr = "<[^>]*>";
			// The summary drops tags, "&nbsp;" and plain spaces, then keeps at most 80 characters;
			// "<p>Due&nbsp; Friday</p>" gives "DueFriday".
			String tempSummary = abstractInfo.replaceAll(regexstr, "").replaceAll("&nbsp;", "").replaceAll(" ", "");
			if (tempSummary.length() > 80) {
				tempSummary = tempSummary.substring(0, 80);
			}
			quote.put("summary", tempSummary);
			TaskMgr.getInstance().saveTask(createInfo, quote.toString());
	
	}
	
	/**
	 * Replaces every occurrence of "cid:" plus the id, so cid "img1" turns src="cid:img1" into
	 * src=url; it writes htmlContent, which createTask reads afterwards.
	 */
	private void replaceCidByUrl(String cid,String url){
		String wholeCid="cid:"+cid;
		htmlContent=htmlContent.replace(wholeCid, url);
	}
	

	/**
	 * The uploads run off the main thread, while onPreExecute and onPostExecute run on the main
	 * thread, so the dialog and the task save happen there.
	 */
	private class AttachmentUploadAsync extends AsyncTask<Void, Void, String> {

		JSONArray attachmentArray = null;
		String createInfo;

		public AttachmentUploadAsync(JSONArray attachmentJSONarray, String createInfo) {
			super();
			this.attachmentArray = attachmentJSONarray;
			this.createInfo = createInfo;
		}

		@Override
		protected void onPreExecute() {

			// The dialog is created once and reused on later saves.
			if (mLoadingDialog == null) {
				mLoadingDialog = DialogFactory.getLoadingDialog(TaskCreateForMailActivity.this, "上传中…");
			}
			mLoadingDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			JSONArray tempArray = new JSONArray();
			int len = attachmentArray.size();
			for (int i = 0; i < len; i++) {
				// Attachments carrying a contentId are uploaded and their cid
				// references in the html are replaced by the uploaded url
				JSONObject object = attachmentArray.getJSONObject(i);
				if (object.containsKey("contentId")) {
					String path = object.getString("filepath");
					if (!path.startsWith("http://")) {
						File sendFile = new File(path);
						UploadFileAsync.ResponseHandler responseHandler = UploadFileAsync
								.post("rest/uploadservices/upload", sendFile, null);
						MyLogger.getLogger().d(
								"TaskCreateForMsgActivity::QuoteFileUploadAsync [" + responseHandler.statusCode + "]"
										+ responseHandler.responseString);
						// Any non-200 status stops the loop at once and returns null, so
						// attachments after it are neither uploaded nor rewritten.
						if (200 != responseHandler.statusCode) {
							MyLogger.getLogger().d(
									"TaskCreateForMsgActivity::QuoteFileUploadAsync, http back error code="
											+ responseHandler.statusCode);
							return null;
						}
						JSONObject jsonObject = JSONObject.parseObject(responseHandler.responseString);
						String url = "";
						// Prefers "real_link" from the upload response and falls back to
						// "original_link".
						if (jsonObject.containsKey("real_link")) {
							url = jsonObject.getString("real_link");
						} else {
							url = jsonObject.getString("original_link");
						}
						if (object.containsKey("contentId")) {
							replaceCidByUrl(object.getString("contentId"), url);
						}
					}
				}
				// Every attachment, uploaded or not, is added in order to the JSON text that is
				// returned.
				tempArray.add(object);
			}
			MyLogger.getLogger().d("TaskEditActivity::DesImageUploadAsync, parse description is " + tempArray.toString());
			return tempArray.toString();
		}

		@Override
		protected void onPostExecute(String description) {
			// A null result means an upload failed: the inputs are re-enabled and nothing is saved.
			if (description == null) {
				showCreateFailed();
				return;
			}
			// Saves the task from htmlContent as it stands after the uploads, using the createInfo
			// captured when saveTask ran.
			createTask(createInfo);
		}

	}

	private class QuoteFileUpLoadAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

		}
	}

	/**
	 * Returns the text before the first ';', so "name;other" gives "name"; text without a ';' is
	 * returned whole.
	 */
	public String extractSenderInfo(String info) {
		// Keep only the part before the first ';'
		if (info.contains(";")) {
			String[] splits = info.split(";");
			return splits[0];
		}
		return info;
	}

	/**
	 * Sets the task flag to 1 for this uid in the default account's local store. A
	 * MessagingException is only printed, so the screen still finishes.
	 */
	public void updateMailTaskFlag() {
		try {
			LocalStore store = Preferences.getIntance(this).getDefaultAccount().getLocalStore();
			store.setTaskFlag(uid, 1);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}

}
