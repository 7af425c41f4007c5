/*
 * Turns one stored mail into a task: the user types the task text above a read-only quote of the
 * mail, and the mail's HTML is sent with the task as a JSON quote. On create, a loader reads the
 * message from the local store. If the body is not fully downloaded, the controller fetches it
 * from the server, and a second loader then decodes it into htmlContent and messageViewInfo.
 * Saving uploads inline attachments off the main thread, swaps their cid references in htmlContent
 * for the returned links, then passes the text and the quote to TaskMgr. The result comes back as
 * a TaskChangeEvent on the main thread, and a visible progress bar means the body is not ready
 * yet.
 */
package com.evrerel.ercs.task.activity;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.evrerel.ercs.k9mail_library.Flag;
import com.evrerel.ercs.k9mail_library.MessagingException;
import com.evrerel.ercs.mail.account.MailAccount;
import com.evrerel.ercs.mail.activity.MessageReference;
import com.evrerel.ercs.mail.controller.MessagingController;
import com.evrerel.ercs.mail.controller.MessagingListener;
import com.evrerel.ercs.mail.mailstore.AttachmentViewInfo;
import com.evrerel.ercs.mail.mailstore.LocalMessage;
import com.evrerel.ercs.mail.mailstore.LocalStore;
import com.evrerel.ercs.mail.mailstore.MessageViewInfo;
import com.evrerel.ercs.mail.message.DecodeMessageLoader;
import com.evrerel.ercs.mail.message.LocalMessageLoader;
import com.evrerel.ercs.mail.preferences.Preferences;
import com.evrerel.ercs.mail.view.MailWebViewClient;
import com.evrerel.ercs.mail.view.MessageWebView;
import com.evrerel.ercs.task.manager.TaskMgr;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

/**
 * Keeps the load state of one mail (mMessage, messageViewInfo, htmlContent) for the life of the
 * screen and drives the local-load, download and decode steps through the LoaderManager.
 */
public class TaskCreateForMailDirectlyActivity extends BaseEventActivity {

    /**
     * Extra keys written by showActivity and read back in initData.
     */
    public static final String INTENT_TASK_SUBJECT = "subject";
    public static final String INTENT_TASK_PREVIEW = "preview";
    public static final String INTENT_TASK_MAIL_UID = "uid";
    public static final String INTENT_ACCOUNT_UUID = "mailaccountuuid";
    public static final String INTENT_FOLDER_ID = "folderid";
    public static final String INTENT_TASK_MAIL_SENDER = "sender";
    public static final String INTENT_TASK_INTERNAL_TIME = "time";

	/**
	 * A pair of request codes: the success code is the start code plus one, so 9983.
	 */
	public static final int START_CHANGE_MAIL_TO_TASK_CODE = 9982;
	public static final int CHANGE_MAIL_TO_TASK_SUCCESS_CODE = START_CHANGE_MAIL_TO_TASK_CODE + 1;

	private EditText mCreateTv;
	private MessageWebView mQuotedHTML;
	private TextView mailSubject;
	private TextView mailReference;
	/**
	 * Decoded HTML of the first container. It stays empty until decoding finishes, which saveTask
	 * checks, and it is rewritten in place when inline images are uploaded.
	 */
	private String htmlContent;
	private String preview;
	private String uid;
	private String abstractInfo;
	private Long internalTime;
	private String sendInfo;
	private long folderId;
	private String mailAccountUuid;
	private LocalMessage mMessage;

	private MenuItem mActionitem;
	private String htmlSubject;
	private JSONArray attachmentArray;

	private MessageViewInfo messageViewInfo;

	private Dialog mLoadingDialog;
	//新加邮件部分
	private ProgressBar progressBar;
	private MessageReference mMessageReference;
	/**
	 * Loader ids. initLoader reuses a loader that already exists under the same id, which is why
	 * both are destroyed before a downloaded message is processed again.
	 */
	private static final int LOCAL_MESSAGE_LOADER_ID = 1;
	private static final int DECODE_MESSAGE_LOADER_ID = 2;
	private LoaderManager.LoaderCallbacks<LocalMessage> localMessageLoaderCallback = new LocalMessageLoaderCallback();
	private LoaderManager.LoaderCallbacks<MessageViewInfo> decodeMessageLoaderCallback =
			new DecodeMessageLoaderCallback();
	private MessagingController mController;
	private MailAccount mAccount;
	/**
	 * Created while the Activity is constructed on the UI thread, so runnables posted to it run on
	 * the main thread.
	 */
	private Handler handler = new Handler();
	private DownloadMessageListener downloadMessageListener = new DownloadMessageListener();

	/**
	 * Passes the mail's identity and quote header data. No account is passed; initData always
	 * takes the default account.
	 */
	public static void showActivity(Context context, String uid, long folderId, String subject, String preview,
	                                String sender, Long internalTime) {
		Intent intent = new Intent(context, TaskCreateForMailDirectlyActivity.class);
		intent.putExtra(INTENT_TASK_MAIL_UID, uid);
		intent.putExtra(INTENT_FOLDER_ID, folderId);
		intent.putExtra(INTENT_TASK_SUBJECT, subject);
		intent.putExtra(INTENT_TASK_PREVIEW, preview);
		intent.putExtra(INTENT_TASK_MAIL_SENDER, sender);
		intent.putExtra(INTENT_TASK_INTERNAL_TIME, internalTime);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras none of the values that initData reads exist, so the screen closes at
		// once instead of loading.
		if (getIntent() == null || getIntent().getExtras() == null) {
			finishActivity();
		} else {
			setContentView(R.layout.activity_task_create_mail);
            // initData must come first: initView formats internalTime and sendInfo, and the loader
            // needs mAccount and mMessageReference.
            initData();
            initView();
            startLoadingMessageFromDatabase();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_create_task, menu);
		// Kept so the save action can be disabled during an upload and re-enabled by the task
		// event.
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

	/**
	 * A missing folder id becomes -1 and a missing time becomes 0. The reference has no folder
	 * name, only the numeric folder id, which the remote download reads back.
	 */
	private void initData() {
		uid = getIntent().getStringExtra(INTENT_TASK_MAIL_UID);
		folderId = getIntent().getLongExtra(INTENT_FOLDER_ID, -1);
		preview = getIntent().getStringExtra(INTENT_TASK_PREVIEW);
		internalTime = getIntent().getLongExtra(INTENT_TASK_INTERNAL_TIME, 0);
		sendInfo = getIntent().getStringExtra(INTENT_TASK_MAIL_SENDER);
		mController = MessagingController.getInstance(getApplication());
		htmlSubject = getIntent().getStringExtra(INTENT_TASK_SUBJECT);
		mAccount = Preferences.getIntance(this).getDefaultAccount();
		mMessageReference = new MessageReference(mAccount.getUuid(), null, uid, null);
		mMessageReference.setFolderId(folderId);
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
		// Builds a quote header of the form 在<date>,<sender>写道：, using only the sender text before
		// the first semicolon.
		mailReference.setText("在" + DateUtils.getYearMonthDayHhMin(internalTime) + "," + extractSenderInfo(sendInfo) + "写道：");
		mCreateTv = (EditText) findViewById(R.id.create_tv);
		mQuotedHTML = (MessageWebView) findViewById(R.id.message_body);
		mQuotedHTML.configure(false);
		progressBar = (ProgressBar) findViewById(R.id.message_pb);
	}

	private void finishActivity() {
		finish();
	}

	@Override
	public void onEventMainThread(IEventType event) {
		if (event instanceof TaskChangeEvent) {
			TaskChangeEvent taskChageEvent = (TaskChangeEvent) event;
			if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_ADD) {
				if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
					mLoadingDialog.dismiss();
				}
				mActionitem.setEnabled(true);
				mCreateTv.setEnabled(true);
				updateMailTaskFlag();
				EventBus.getDefault().post(new MailListChangeEvent());
				finishActivity();
			} else if (taskChageEvent.getAction() == TaskChangeEvent.ACTION_ERROR_ADD) {
				showCreateFailed();
			}
		}
	}

	/**
	 * The guards run in order: empty task text, body still loading (progress bar visible), then
	 * empty mail body. Only when all three pass are the menu item and the input disabled, so a
	 * second tap cannot start another upload. They are re-enabled in onEventMainThread, or when an
	 * inline upload fails.
	 */
	private void saveTask() {
		String createInfo = mCreateTv.getText().toString();
		if (TextUtils.isEmpty(createInfo)) {
			Toast.makeText(this, getResources().getString(R.string.no_content_for_create), Toast.LENGTH_SHORT).show();
			mCreateTv.requestFocus();
		} else if (isProgressBarVisible()) {
			Toast.makeText(this, getResources().getString(R.string.task_mail_not_download_yet), Toast.LENGTH_SHORT).show();
		} else {
			if(TextUtils.isEmpty(htmlContent)){
				Toast.makeText(this, "邮件无内容，不可转为事儿！", Toast
						.LENGTH_SHORT).show();
			}else {
				mActionitem.setEnabled(false);
				mCreateTv.setEnabled(false);
				// The attachment snapshot is taken on the main thread, and the upload task reads
				// only this array.
				attachmentArray = getAttachmentArray();
				new AttachmentUploadAsync(attachmentArray, createInfo).execute();
			}
		}
	}

	/**
	 * Builds one JSON object per attachment of the first decoded container, or returns null when
	 * nothing has been decoded. Inline parts (non-empty content id) carry contentId, filename and
	 * filepath. Other parts carry filename and filepath plus one entry keyed by the display name.
	 * Only objects with contentId are uploaded later. If one attachment throws, the error is
	 * printed and that attachment is left out.
	 */
	public JSONArray getAttachmentArray() {
		JSONArray attachmentJsonArray = null;
		if (messageViewInfo != null && messageViewInfo.containers != null && messageViewInfo.containers.get(0) !=
				null) {
			attachmentJsonArray = new JSONArray();
			List<AttachmentViewInfo> list = messageViewInfo.containers.get(0).attachments;
			for (AttachmentViewInfo attachment : list) {
				try {
					if (!TextUtils.isEmpty(attachment.getContentId())) {
						JSONObject temp = new JSONObject();
						temp.put("contentId", attachment.getContentId());
						temp.put("filename", attachment.displayName);
						temp.put("filepath", attachment.getFilePath());
						attachmentJsonArray.add(temp);
					} else {
						JSONObject temp = new JSONObject();
						temp.put(attachment.displayName, attachment.getFilePath());
						temp.put("filename", attachment.displayName);
						temp.put("filepath", attachment.getFilePath());
						attachmentJsonArray.add(temp);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return attachmentJsonArray;
	}

	private void createTask(String createInfo) {
		JSONObject quote = new JSONObject();
		quote.put("type", "mail");
		// Only the exact upper- and lower-case spellings of the GB2312 and GBK charset
		// declarations are rewritten to UTF8. A mixed spelling such as charset=Gbk is left as it
		// is.
		quote.put("html", htmlContent.replace("charset=GB2312", "charset=UTF8").replace("charset=gb2312", "charset=UTF8")
				.replace("charset=GBK", "charset=UTF8").replace("charset=gbk", "charset=UTF8"));
		quote.put("subject", htmlSubject);
		quote.put("time", internalTime);
		quote.put("sender", extractSenderInfo(sendInfo));
		// The summary comes from the preview, with tags, &nbsp; and plain spaces removed and the
		// result cut to 80 characters. For example, "<p>Hi&nbsp;there you</p>" becomes
		// "Hithereyou".
		String regexstr = "<[^>]*>";
		String tempSummary = preview.replaceAll(regexstr, "").replaceAll("&nbsp;", "").replaceAll(" ", "");
		if (tempSummary.length() > 80) {
			tempSummary = tempSummary.substring(0, 80);
		}
		quote.put("summary", tempSummary);
		// createInfo is the task text, and the quote JSON carries type, html, subject, time,
		// sender and summary.
		TaskMgr.getInstance().saveTask(createInfo, quote.toString());
	}

	/**
	 * Replaces every cid:<id> reference with the uploaded link. It runs on the upload task's
	 * background thread and changes htmlContent before createTask reads it in onPostExecute.
	 */
	private void replaceCidByUrl(String cid, String url) {
		String wholeCid = "cid:" + cid;
		htmlContent = htmlContent.replace(wholeCid, url);
	}

	/**
	 * Sets task flag 1 on the mail with this uid in the default account's local store. A
	 * MessagingException is only printed, so the screen still closes.
	 */
	public void updateMailTaskFlag() {
		try {
			LocalStore store = Preferences.getIntance(this).getDefaultAccount().getLocalStore();
			store.setTaskFlag(uid, 1);
		} catch (MessagingException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Starts the load chain. The callback shows the progress bar when the loader is created.
	 */
	private void startLoadingMessageFromDatabase() {
		getLoaderManager().initLoader(LOCAL_MESSAGE_LOADER_ID, null, localMessageLoaderCallback);
	}

	private void onLoadMessageFromDatabaseFailed() {
	}

	private void startDownLoadMessageBody(final LocalMessage message) {
		onDownloadRemainder();
	}

	/**
	 * 下载这封信件的完整内容
	 */
	private void onDownloadRemainder() {
		// Asks the controller to fetch the message by folder id and uid. Results arrive through
		// downloadMessageListener, which re-posts them to the main thread.
		mController.loadMessageForViewRemote(mAccount, mMessageReference.getFolderId(), mMessageReference
				.getUid(), downloadMessageListener);
	}

	/**
	 * Decodes only when the stored copy is flagged as fully downloaded and still has its body;
	 * otherwise the message is fetched. After a download, the same check runs again on the fetched
	 * message.
	 */
	private void onLoadMessageFromDatabaseFinished(LocalMessage message) {
		if (message.isSet(Flag.X_DOWNLOADED_FULL) && !message.isBodyMissing()) {
			startExtractingTextAndAttachments();
		} else {
			startDownLoadMessageBody(message);
		}
	}

	private void startExtractingTextAndAttachments() {
		// The decode loader reads mMessage when it is created, so mMessage must be set before this
		// call.
		getLoaderManager().initLoader(DECODE_MESSAGE_LOADER_ID, null, decodeMessageLoaderCallback);
	}

	/**
	 * Uses only the first container: its text becomes htmlContent, and the web view client is
	 * built from its root part.
	 */
	private void onDecodeMessageFinished(MessageViewInfo messageContainer) {
		this.messageViewInfo = messageContainer;
		MessageViewInfo.MessageViewContainer container = this.messageViewInfo.containers.get(0);
		htmlContent = container.text;//完整的正文部分
		WebViewClient webViewClient = MailWebViewClient.newInstance(container.rootPart);
		mQuotedHTML.setWebViewClient(webViewClient);
		mQuotedHTML.setText(htmlContent);
	}

	/**
	 * Decodes mMessage into a MessageViewInfo. The progress bar stays visible from loader creation
	 * until decoding finishes, which keeps saveTask blocked.
	 */
	class DecodeMessageLoaderCallback implements LoaderManager.LoaderCallbacks<MessageViewInfo> {

		/**
		 * Callback for creating a new Loader.<br/>
		 * Here we create a DecodeMessageLoader which decodes the body of a LocalMessage
		 */
		@Override
		public Loader<MessageViewInfo> onCreateLoader(int id, Bundle args) {
			setProgressBarVisbility(true);
			return new DecodeMessageLoader(TaskCreateForMailDirectlyActivity.this, mMessage);
		}

		/**
		 * Called by the loader manager after the Loader has finished decoding the message.
		 */
		@Override
		public void onLoadFinished(Loader<MessageViewInfo> loader, MessageViewInfo messageContainer) {
			setProgressBarVisbility(false);
			onDecodeMessageFinished(messageContainer);
		}

		@Override
		public void onLoaderReset(Loader<MessageViewInfo> loader) {
			MyLogger.getLogger().e("DecodeMessageLoaderCallback onLoaderReset");
		}

	}

	/**
	 * Uses the same guard as the event handler: it dismisses only a dialog that exists and is
	 * showing.
	 */
	public void dismissDialog() {
		if (this.mLoadingDialog != null && this.mLoadingDialog.isShowing()) {
			this.mLoadingDialog.dismiss();
		}
	}

	/** Closes the loading dialog, lets the user try again and says that the task was not created. */
	private void showCreateFailed() {
		dismissDialog();
		mActionitem.setEnabled(true);
		mCreateTv.setEnabled(true);
		Toast.makeText(this, getResources().getString(R.string.create_task_error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads the message for mMessageReference from the local store. A null result hides the
	 * progress bar and ends the chain. Otherwise the bar stays visible through any download and
	 * the decode.
	 */
	class LocalMessageLoaderCallback implements LoaderManager.LoaderCallbacks<LocalMessage> {

		/**
		 * Callback for creating a new Loader.<br/>
		 * Here we create a LocalMessageLoader which loads a LocalMessage asynchronously
		 */
		@Override
		public Loader<LocalMessage> onCreateLoader(int id, Bundle args) {
			setProgressBarVisbility(true);
			return new LocalMessageLoader(TaskCreateForMailDirectlyActivity.this, mController, mAccount, mMessageReference);
		}

		/**
		 * Called by the loader manager after the Loader has finished loading the
		 * message for the MessageReference.<br/>
		 */
		@Override
		public void onLoadFinished(Loader<LocalMessage> loader, LocalMessage message) {
			// Stored before the branch so the decode loader, created later, sees this message.
			mMessage = message;

			if (message == null) {
				setProgressBarVisbility(false);
				onLoadMessageFromDatabaseFailed();
			} else {
				onLoadMessageFromDatabaseFinished(message);
			}
		}

		@Override
		public void onLoaderReset(Loader<LocalMessage> loader) {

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
	 * Uploads inline attachments, rewrites their cid links and then creates the task. The
	 * attachment array may be null, in which case nothing is uploaded.
	 */
	private class AttachmentUploadAsync extends AsyncTask<Void, Void, String> {
		JSONArray attachmentArray = null;
		String createInfo;

		public AttachmentUploadAsync(JSONArray attachmentArray, String createInfo) {
			this.attachmentArray = attachmentArray;
			this.createInfo = createInfo;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created once and reused on later saves; the task event or a failed
			// upload dismisses it.
			if (mLoadingDialog == null) {
				mLoadingDialog = DialogFactory.getLoadingDialog(TaskCreateForMailDirectlyActivity.this, "上传中…");
			}
			mLoadingDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			JSONArray tempArray = new JSONArray();
			int len = attachmentArray == null ? 0 : attachmentArray.size();
			for (int i = 0; i < len; i++) {
				JSONObject object = attachmentArray.getJSONObject(i);
				if (object.containsKey("contentId")) {
					String path = object.getString("filepath");
					if (!path.startsWith("http://")) {
						File sendFile = new File(path);
						UploadFileAsync.ResponseHandler responseHandler = UploadFileAsync.post(
								"rest/uploadservices/upload", sendFile, null);
						MyLogger.getLogger().d("TaskCreateForMsgActivity::QuoteFileUploadAsync [" + responseHandler
								.statusCode + "]" + responseHandler.responseString);
						// Any reply other than 200 stops the loop at once. Later attachments are
						// neither uploaded nor rewritten, and null is returned.
						if (responseHandler.statusCode != 200) {
							MyLogger.getLogger().d("TaskCreateForMsgActivity::QuoteFileUploadAsync, http back error " +
									"code=" + responseHandler.statusCode);
							return null;
						}
						JSONObject jsonObject = JSONObject.parseObject(responseHandler.responseString);
						String url;
						// real_link is preferred, and original_link is used only when real_link is
						// absent.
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
				tempArray.add(object);
			}
			MyLogger.getLogger().d("TaskEditActivity::DesImageUploadAsync, parse description is " + tempArray.toString());
			return tempArray.toString();
		}

		@Override
		protected void onPostExecute(String description) {
			// The task is built only when every inline upload succeeded; otherwise the input is
			// re-enabled so the user can try again.
			if (description == null) {
				showCreateFailed();
				return;
			}
			createTask(createInfo);
		}
	}

	/**
	 * 接收下载邮件的回调
	 */
	private class DownloadMessageListener extends MessagingListener {
		/**
		 * Controller callbacks are re-posted through the handler, so views and loaders are touched
		 * only on the main thread.
		 */
		@Override
		public void loadMessageForViewFinished(MailAccount account, String folder, String uid,
		                                       final LocalMessage message) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onMessageDownloadFinished(message);
				}
			});
		}

		@Override
		public void loadMessageForViewFailed(MailAccount account, String folder, String uid, final Throwable t) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Hides the bar that has been visible since the local load. saveTask can then
					// pass the loading guard, and its empty-body check stops the save.
					setProgressBarVisbility(false);
					onDownloadMessageFailed(t);
					MyLogger.getLogger().e("download message failed," + t.getMessage(), t);
				}
			});
		}
	}

	/**
	 * Without destroying DECODE_MESSAGE_LOADER_ID, initLoader would return the finished decode
	 * loader and would not decode the new message. The local loader is dropped as well because its
	 * result is replaced by the downloaded one.
	 */
	private void onMessageDownloadFinished(final LocalMessage message) {
		mMessage = message;
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.destroyLoader(LOCAL_MESSAGE_LOADER_ID);
		loaderManager.destroyLoader(DECODE_MESSAGE_LOADER_ID);
		onLoadMessageFromDatabaseFinished(mMessage);//重新加载
	}

	private void onDownloadMessageFailed(final Throwable t) {
		Toast.makeText(this, "下载邮件失败", Toast.LENGTH_LONG).show();
	}

	/**
	 * The bar's visibility is the load state that isProgressBarVisible reads. GONE also removes
	 * the bar from the layout.
	 */
	private void setProgressBarVisbility(boolean visible) {
		if (progressBar != null) {
			if (visible) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when there is no progress bar, so saving is not blocked in that case.
	 */
	private boolean isProgressBarVisible() {
		return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
	}

	/**
	 * Keeps the text before the first semicolon, so "A;B" gives "A". A value without a semicolon
	 * is returned whole.
	 */
	public String extractSenderInfo(String sendInfo) {
		if (sendInfo.contains(";")) {
			return sendInfo.split(";")[0];
		} else {
			return sendInfo;
		}
	}

}
