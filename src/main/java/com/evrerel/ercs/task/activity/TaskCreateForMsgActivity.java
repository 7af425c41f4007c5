/*
 * Builds a task from one or more chat messages. The launch intent carries either a single message
 * or a list of them. Each supported message becomes a read-only preview row and, in parallel, a
 * JSON quote entry in the shared messageArray. When the user confirms with text entered, an
 * AsyncTask uploads each local image or audio file and swaps its path for the returned link, then
 * hands the text and the quote JSON to TaskMgr. A TaskChangeEvent on the main thread then either
 * marks every source message as a task and closes the screen, or re-enables input and shows an
 * error.
 */
package com.evrerel.ercs.task.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.db.bean.Contact;
import com.evrerel.ercs.app.db.bean.Message;
import com.evrerel.ercs.app.db.daohelper.ContactDaoHelper;
import com.evrerel.ercs.app.db.daohelper.MessageDaoHelper;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.task.TaskChangeEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.BitmapUtil;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ThemeUtil;
import com.evrerel.ercs.common.utils.VoicePlayer;
import com.evrerel.ercs.common.utils.app.UploadFileAsync;
import com.evrerel.ercs.message.manager.EmojiManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.evrerel.ercs.task.adapter.TaskDetailAdapter.ViewAudioItemHolder;
import com.evrerel.ercs.task.adapter.TaskDetailAdapter.ViewFileItemHolder;
import com.evrerel.ercs.task.adapter.TaskDetailAdapter.ViewImageItemHolder;
import com.evrerel.ercs.task.adapter.TaskDetailAdapter.ViewItemHolder;
import com.evrerel.ercs.task.adapter.TaskDetailAdapter.ViewTextItemHolder;
import com.evrerel.ercs.task.manager.TaskMgr;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;

public class TaskCreateForMsgActivity extends BaseEventActivity {
	/**
	 * Extra key for a single message; showActivity sets only one of the two keys per launch.
	 */
	public static final String INTENT_TASK_MESSAGE = "message";
	public static final String INTENT_TASK_MESSAGE_LIST = "message_list";

	private LinearLayout mMessageLl;
	private EditText mCreateTv;

	private Dialog mLoadingDialog;

	/**
	 * Captured when the menu is inflated, so it stays null until then; saveTask and the event
	 * handler toggle it.
	 */
	private MenuItem mActionitem;
	/**
	 * Every message passed in, combined into one list; the event handler later marks each of them
	 * as a task.
	 */
	private ArrayList<Message> messageList;

	/**
	 * Created lazily by the first parsed row; it holds one entry per valid row, in display order.
	 */
	private JSONArray messageArray;

	/**
	 * The same placeholder is shown while loading, for an empty URI and on failure; results are
	 * cached in memory and on disk.
	 */
	private static final DisplayImageOptions IMG_LOAD_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.public_image_default)
			.showImageForEmptyUri(R.drawable.public_image_default)
			.showImageOnFail(R.drawable.public_image_default)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.considerExifParams(true).cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888).build();

	/**
	 * onCreate appends this single message to an empty list, so both launch paths end up with a
	 * list.
	 */
	public static void showActivity(Context context, Message message) {
		Intent intent = new Intent(context, TaskCreateForMsgActivity.class);

		intent.putExtra(INTENT_TASK_MESSAGE, message);

		context.startActivity(intent);
	}

	public static void showActivity(Context context,
			ArrayList<Message> messageList) {
		Intent intent = new Intent(context, TaskCreateForMsgActivity.class);

		intent.putExtra(INTENT_TASK_MESSAGE_LIST, messageList);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras the screen closes before any layout is set.
		if (getIntent().getExtras() == null) {
			finishActivity();
		} else {
			messageList = (ArrayList<Message>) getIntent()
					.getSerializableExtra(INTENT_TASK_MESSAGE_LIST);
			Message message = (Message) getIntent().getSerializableExtra(
					INTENT_TASK_MESSAGE);

			if (message == null && messageList == null) {
				finishActivity();
			} else {
				// If both extras arrive, the single message is appended after the list's entries.
				if (messageList == null)
					messageList = new ArrayList<Message>();

				if (message != null)
					messageList.add(message);

				setContentView(R.layout.activity_task_create_msg);

				initView();
				// Must run after initView, because the rows are added to mMessageLl.
				initDate(messageList);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_create_task, menu);

		mActionitem = menu.findItem(R.id.action_ok);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_ok) {
			// saveTask validates the input and starts the upload; the event still passes to super.
			saveTask();
		}

		return super.onOptionsItemSelected(item);
	}

	protected void initView() {
		setTitle(getResources().getString(R.string.create_task));

		// Navigation closes the screen without saving anything.
		initNavigation(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
		
		mCreateTv = (EditText) findViewById(R.id.create_tv);
		mMessageLl = (LinearLayout) findViewById(R.id.message_ll);
	}

	protected void initDate(final ArrayList<Message> messageList) {
		// Rows are built on the UI thread 500 ms later. Until then messageArray is null, so
		// tapping OK early shows the no-message toast.
		mMessageLl.postDelayed(new Runnable() {

			@Override
			public void run() {
				for (Message message : messageList) {
					ViewItemHolder itemHolder = getParseMessageView(message
							.getContent_type());

					// Unsupported content types yield a null holder and are skipped, with no row
					// and no JSON entry.
					if (itemHolder != null) {
						boolean isParse = initParseMessageView(itemHolder,
								message);

						// Only text, image and audio rows are attached; file rows report false.
						if (isParse)
							mMessageLl.addView(itemHolder.itemView);
					}

				}
			}
		}, 500);
	}

	/**
	 * Fills the shared header views, then the type-specific content, and builds the JSON entry
	 * alongside. It returns whether the row should be shown. The entry joins messageArray only
	 * when isValid is set, which happens for text, image and audio; a file holder gets a
	 * content_type but is neither shown nor queued.
	 */
	private boolean initParseMessageView(ViewItemHolder viewItemHolder,
			final Message message) {
		boolean isParse = false;

		if (viewItemHolder == null)
			return isParse;

		if (messageArray == null)
			messageArray = new JSONArray();

		JSONObject messageObj = new JSONObject();

		// The contact id is the part of the address before the first underscore, e.g. "1001_x"
		// gives "1001". An unknown contact leaves the name and createId empty.
		Contact create = ContactDaoHelper.getInstance().getDataById(
				message.getAddress().split("_")[0]);
		viewItemHolder.mNameTv.setText(create == null ? "" : create.getName());

		// Avatar and delete control are hidden because the preview is read-only.
		viewItemHolder.mHeadIv.setVisibility(View.GONE);

		viewItemHolder.mTimeTv.setText(MsgUtils.getDetailFormattedTime(this,
				message.getTime().getTime()));
		viewItemHolder.mDelTv.setVisibility(View.GONE);

		messageObj.put("createId", create == null ? "" : create.getUid());
		messageObj.put("time", message.getTime().getTime());

		// The cast requires mLine's parent to be a RelativeLayout; otherwise it throws
		// ClassCastException.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewItemHolder.mLine
				.getLayoutParams();
		lp.setMargins(0, 0, ThemeUtil.dpToPx(this, 10), 0);
		viewItemHolder.mLine.setLayoutParams(lp);

		viewItemHolder.mMainRl.setPadding(0, 0, 0, 0);

		boolean isValid = false;

		if (viewItemHolder instanceof ViewTextItemHolder) {
			isParse = true;

			((ViewTextItemHolder) viewItemHolder).mContentTv.setText(
					EmojiManager.getSmileySpan(message.getContent(),
							((ViewTextItemHolder) viewItemHolder).mContentTv
									.getTextSize()));
			isValid = true;

			messageObj.put("content", message.getContent());
			messageObj.put("content_type", "text");
		} else if (viewItemHolder instanceof ViewImageItemHolder) {
			isParse = true;

			final ViewImageItemHolder imageItemHolder = (ViewImageItemHolder) viewItemHolder;

			ViewGroup.LayoutParams param = imageItemHolder.mContentIv
					.getLayoutParams();
			int imageInfo[] = BitmapUtil.getImgRectHandle(message.getContent());
			// Index 0 of imageInfo is the width and index 1 the height, matching the query built
			// below. A non-positive computed size leaves that layout dimension unchanged.
			int w_h[] = BitmapUtil.layoutImgRectHandle(this, imageInfo[0], imageInfo[1], true);

			if (w_h[1] > 0)
				param.height = w_h[1];
			if (w_h[0] > 0)
				param.width = w_h[0];

			imageItemHolder.mContentIv.setLayoutParams(param);
			// With no middle URL the entry keeps the local path plus size, e.g. "/sdcard/a.jpg" at
			// 640x480 becomes "/sdcard/a.jpg?h=480&w=640". The upload step later treats that as a
			// local file. With a middle URL, the entry stores that URL but the preview loads the
			// origin URL.
			if (TextUtils.isEmpty(message.getMiddle_url())) {
				messageObj.put("content", message.getContent() + "?h="
						+ imageInfo[1] + "&w=" + imageInfo[0]);

				ImageLoader.getInstance().displayImage(
						"file://" + message.getContent(),
						imageItemHolder.mContentIv, IMG_LOAD_OPTIONS);
			} else {
				messageObj.put("content", message.getMiddle_url() + "?h="
						+ imageInfo[1] + "&w=" + imageInfo[0]);

				ImageLoader.getInstance().displayImage(
						message.getOrigin_url(), imageItemHolder.mContentIv,
						IMG_LOAD_OPTIONS);
			}

			isValid = true;

			messageObj.put("content_type", "picture");
		} else if (viewItemHolder instanceof ViewAudioItemHolder) {
			isParse = true;

			final ViewAudioItemHolder audioItemHolder = (ViewAudioItemHolder) viewItemHolder;

			// Unparsable or non-positive durations fall back to 5, e.g. "abc" or "0" gives 5 and
			// "12" gives 12. The label below still shows the raw string.
			int time = -1;

			try {
				time = Integer.parseInt(message.getDuration());
			} catch (NumberFormatException e) {
			}

			if (time <= 0)
				time = 5;

			ViewGroup.LayoutParams mLayoutParams = audioItemHolder.mContentBtn
					.getLayoutParams();
			// The bubble width is derived from the duration, with 60 dp passed as the base.
			mLayoutParams.width = BitmapUtil.layoutRectHandle(this, time,
					ThemeUtil.dpToPx(this, 60));
			audioItemHolder.mContentBtn.setLayoutParams(mLayoutParams);
			audioItemHolder.mContentTv
					.setText(message.getDuration() + "\"");
			audioItemHolder.mReadIv.setVisibility(View.GONE);

			isValid = true;

			// The origin URL is preferred over the local content. In both cases "?l=" and the
			// duration are appended, e.g. a duration of 8 yields "...?l=8".
			if (TextUtils.isEmpty(message.getOrigin_url())) {
				messageObj.put("content", message.getContent() + "?l="
						+ message.getDuration());
			} else {
				messageObj.put("content", message.getOrigin_url() + "?l="
						+ message.getDuration());
			}

			audioItemHolder.mContentBtn
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Playback always uses the local content path, even when an origin URL
							// exists.
							VoicePlayer.getInstance().playVoice(message.getContent(),
									false, new VoicePlayer.MediaPlayerCallback() {

										@Override
										public void onStart() {
											audioItemHolder.mRecordingIv
													.setBackgroundResource(R.drawable.msg_from_playing_voice);
											// The cast relies on msg_from_playing_voice being an
											// animation drawable.
											AnimationDrawable animationDrawable = (AnimationDrawable) audioItemHolder.mRecordingIv
													.getBackground();
											animationDrawable.start();
										}

										@Override
										public void onStop(boolean isComplete) {
											Drawable drawable = audioItemHolder.mRecordingIv
													.getBackground();
											// The background is checked before stopping because it
											// may no longer be the animation.
											if (drawable instanceof AnimationDrawable) {
												((AnimationDrawable) drawable).stop();
											}
											audioItemHolder.mRecordingIv
													.setBackgroundResource(R.drawable.msg_from_voice_play);
										}
									});
						}
					});

			messageObj.put("content_type", "audio");
		} else if (viewItemHolder instanceof ViewFileItemHolder) {
			messageObj.put("content_type", "file");
		}

		if (isValid)
			messageArray.add(messageObj);

		return isParse;
	}

	/**
	 * Maps content types to holders: 0, 16 and 17 all give a text row (0 falls through), 1 an
	 * image, 2 audio and 5 a file. Any other type gives null.
	 */
	private ViewItemHolder getParseMessageView(int messageType) {
		ViewItemHolder viewItemHolder = null;

		switch (messageType) {
		case 0:

		case 16:
		case 17:
			View view = LayoutInflater.from(this).inflate(
					R.layout.task_detail_text_item, null, false);
			viewItemHolder = new ViewTextItemHolder(view);
			break;
		case 1:
			View imageView = LayoutInflater.from(this).inflate(
					R.layout.task_detail_image_item, null, false);
			viewItemHolder = new ViewImageItemHolder(imageView);
			break;
		case 2:
			View audioView = LayoutInflater.from(this).inflate(
					R.layout.task_detail_audio_item, null, false);
			viewItemHolder = new ViewAudioItemHolder(audioView);
			break;
		case 5:
			View fileView = LayoutInflater.from(this).inflate(
					R.layout.task_detail_file_item, null, false);
			viewItemHolder = new ViewFileItemHolder(fileView);
			break;
		}

		return viewItemHolder;
	}

	private void saveTask() {
		// Checks run in order: there must first be at least one queued entry, then non-empty task
		// text.
		if (messageArray == null || messageArray.size() == 0) {
			Toast.makeText(
					this,
					getResources().getString(R.string.no_message_for_create),
					Toast.LENGTH_SHORT).show();
			return;
		}
		String createInfo = mCreateTv.getText().toString();
		if (TextUtils.isEmpty(createInfo)) {
			Toast.makeText(
					this,
					getResources().getString(R.string.no_content_for_create),
					Toast.LENGTH_SHORT).show();
			mCreateTv.requestFocus();
			return;
		}

		// Both inputs stay disabled until a TaskChangeEvent arrives or an upload fails.
		mActionitem.setEnabled(false);
		mCreateTv.setEnabled(false);

		// The shared array is passed itself, so the upload rewrites its entries in place.
		new QuoteFileUploadAsync(messageArray, createInfo).execute();
	}

	private void finishActivity() {
		this.finish();
	}

	@Override
	public void onEventMainThread(IEventType eventType) {
		if (eventType instanceof TaskChangeEvent) {
			TaskChangeEvent taskChageEvent = (TaskChangeEvent) eventType;

			// Action 3 marks every source message with task=1 and persists it before closing.
			if (taskChageEvent.getAction() == TaskChangeEvent.RESULT_ADD) {
				if (mLoadingDialog != null && mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();

				for (Message message : messageList) {
					message.setTask(1);

					MessageDaoHelper.getInstance().updateData(message);
				}

				mActionitem.setEnabled(true);
				mCreateTv.setEnabled(true);

				finishActivity();
			} else if (taskChageEvent.getAction() == TaskChangeEvent.ACTION_ERROR_ADD) {
				if (mLoadingDialog != null && mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();

				mActionitem.setEnabled(true);
				mCreateTv.setEnabled(true);

				Toast.makeText(
						this,
						getResources().getString(R.string.create_task_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs the uploads off the main thread and submits the task on success. A null result means no
	 * task is saved.
	 */
	private class QuoteFileUploadAsync extends AsyncTask<Void, Void, String> {

		JSONArray messageArray = null;
		String createInfo;

		public QuoteFileUploadAsync(JSONArray messageArray, String createInfo) {
			this.messageArray = messageArray;
			this.createInfo = createInfo;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created once and reused on later attempts.
			if (mLoadingDialog == null)
				mLoadingDialog = DialogFactory.getLoadingDialog(
						TaskCreateForMsgActivity.this, "上传中…");
			mLoadingDialog.show();
		}

		@Override
		protected String doInBackground(Void... param) {
			// tempArray collects the same objects in the same order.
			JSONArray tempArray = new JSONArray();

			int len = messageArray.size();
			for (int i = 0; i < len; i++) {
				JSONObject object = messageArray.getJSONObject(i);

				// Text entries pass through unchanged. Other entries must contain "?" for the
				// substring to work, and every image and audio entry built above carries one.
				if (!"text".equals(object.getString("content_type"))) {
					String path = object.getString("content").substring(
							0,
							object.getString("content").indexOf("?"));

					// local files are uploaded and their path replaced by the returned link
					if (!path.startsWith("http://")) {
						File sendFile = new File(path);

						UploadFileAsync.ResponseHandler responseHandler = UploadFileAsync.post(
								"rest/uploadservices/upload", sendFile, null);
						MyLogger.getLogger().d(
								"TaskCreateForMsgActivity::QuoteFileUploadAsync ["
										+ responseHandler.statusCode + "]"
										+ responseHandler.responseString);
						// Any non-200 response stops the whole batch and returns null. Entries
						// already rewritten keep their new links.
						if (responseHandler.statusCode != 200) {
							MyLogger.getLogger()
									.d("TaskCreateForMsgActivity::QuoteFileUploadAsync, http back error code="
											+ responseHandler.statusCode);
							return null;
						}

						JSONObject jsonObject = JSONObject
								.parseObject(responseHandler.responseString);

						// The suffix keeps everything from "?" onward, so the size or length query
						// survives, e.g. link + "?h=480&w=640".
						String parme = object.getString("content").substring(
								object.getString("content").indexOf("?"));

						String string;

						// Pictures take real_link from the response; audio takes original_link.
						if ("picture".equals(object.getString("content_type")))
							string = jsonObject.getString("real_link");
						else
							string = jsonObject.getString("original_link");

						object.put("content", string + parme);

						if ("picture".equals(object.getString("content_type"))
								|| "file".equals(object
										.getString("content_type"))) {
							// Maps the new link to the local path in the task preferences; audio
							// is not recorded. commit writes synchronously on this background
							// thread.
							TaskMgr.getInstance().getTaskPreferences().edit()
									.putString(string + parme, path).commit();
						}

					}

				}
				tempArray.add(object);
			}

			MyLogger.getLogger().d(
					"TaskEditActivity::DesImageUploadAsync, parse description is "
							+ tempArray.toString());
			return tempArray.toString();
		}

		@Override
		protected void onPostExecute(String description) {
			// The description serves only as a success flag. The quote is built from messageArray,
			// whose objects were edited in place, so it already holds the uploaded links.
			if (description != null) {
				JSONObject quote = new JSONObject();
				quote.put("type", "message");
				quote.put("list", messageArray);
				
				TaskMgr.getInstance().saveTask(createInfo, quote.toString());
			} else {
				if (mLoadingDialog != null && mLoadingDialog.isShowing())
					mLoadingDialog.dismiss();

				mActionitem.setEnabled(true);
				mCreateTv.setEnabled(true);

				Toast.makeText(
						TaskCreateForMsgActivity.this,
						getResources().getString(R.string.create_task_error),
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
