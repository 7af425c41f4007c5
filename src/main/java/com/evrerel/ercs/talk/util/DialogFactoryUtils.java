/*
 * Static factory for the app's custom dialogs. Each method builds a Dialog with
 * Theme_CustomDialog, inflates a layout as its content, wires its buttons and returns it without
 * showing it, so the caller calls show(). The two hang-up dialogs end a conference through the
 * given activity and close it shortly after. The other dialogs are first-use hints and a theme
 * input form whose buttons the caller handles.
 */
package com.evrerel.ercs.talk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.evrerel.ercs.R;
import com.evrerel.ercs.talk.activity.ConferenceActivity;
import com.evrerel.ercs.talk.activity.ConferenceVideoActivity;
import com.mobile.voip.sdk.api.utils.MyLogger;

/**
 * common dialogs factory. append as you want.
 * 
 */
public class DialogFactoryUtils {

	private static final int UPDATE_CONTENT = 1002;
	private static final int INSTALL_APP = 1001;
	private static final int UPDATE_FAILED = 1003;
	static MyLogger sLogger = MyLogger.getLogger("DialogFactoryUtils");
	private Context context;



	/**
	 * hung up after no duration
	 */
	public static Dialog noFreeDruation(Activity activity) {

		// The OK button is the dialog's only wired action, and it dismisses the dialog.
		final Dialog dialog = new Dialog(activity, R.style.Theme_CustomDialog);
		// 填充对话框的布局
		View dialogView = LayoutInflater.from(activity)
				.inflate(R.layout.dialog_no_free_duration, null);
		// 初始化控件
		dialog.setContentView(dialogView);

		Button btnIkonw = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
		btnIkonw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

			}
		});

		return dialog;
	}

	/**
	 * hung up conference
	 */
	public static Dialog hangupDialog(final ConferenceActivity activity,
			final String username, final ToggleButton btnHangUp) {
		final Dialog dialog = new Dialog(activity, R.style.Theme_CustomDialog);
		View dialogView = LayoutInflater.from(activity).inflate(
				R.layout.dialog_popup_window_logout, null);
		dialog.setContentView(dialogView);
		// Touching outside does not close the dialog, so only the two buttons decide whether the
		// call ends.
		dialog.setCanceledOnTouchOutside(false);
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.title);
		tvTitle.setText(activity.getResources().getString(
				R.string.conference_close));
		TextView tvLogoutConference = (TextView) dialogView
				.findViewById(R.id.logout_ok_btn);
		tvLogoutConference.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hangs up the local call first, then asks the activity to close the meeting for
				// username, then confirms with a toast.
				activity.doHangUp();
				activity.closeMeeting(username);
				Toast.makeText(activity, "会议结束", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				// The finish is posted 1000 ms later on the clicked view, leaving time for the
				// toast and dismissal. It is skipped when the activity is already finishing.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activity!=null&&!activity.isFinishing()){
							activity.finish();
						}
					}
				},1000);
			}
		});
		TextView tvLogoutConferenceCancel = (TextView) dialogView
				.findViewById(R.id.logout_cancel_btn);
		tvLogoutConferenceCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unchecks the hang-up toggle so the button goes back to its idle state when the
				// user backs out.
				btnHangUp.setChecked(false);
				dialog.dismiss();
			}
		});

		return dialog;
	}
	/**
	 * hung up conference
	 */
	public static Dialog videoHangupDialog(final ConferenceVideoActivity activity,
									  final String username, final ToggleButton btnHangUp) {
		// Same flow as hangupDialog, but drives a ConferenceVideoActivity.
		final Dialog dialog = new Dialog(activity, R.style.Theme_CustomDialog);
		View dialogView = LayoutInflater.from(activity).inflate(
				R.layout.dialog_popup_window_logout, null);
		dialog.setContentView(dialogView);
		dialog.setCanceledOnTouchOutside(false);
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.title);
		tvTitle.setText(activity.getResources().getString(
				R.string.conference_close));
		TextView tvLogoutConference = (TextView) dialogView
				.findViewById(R.id.logout_ok_btn);
		tvLogoutConference.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.doHangUp();
				activity.closeMeeting(username);
				Toast.makeText(activity, "会议结束", Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (activity!=null&&!activity.isFinishing()){
							activity.finish();
						}
					}
				},1000);
			}
		});
		TextView tvLogoutConferenceCancel = (TextView) dialogView
				.findViewById(R.id.logout_cancel_btn);
		tvLogoutConferenceCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btnHangUp.setChecked(false);
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * first add conference hint
	 */
	public static Dialog firstConferenceHint(Activity activity) {

		final Dialog dialog = new Dialog(activity, R.style.Theme_CustomDialog);
		// 填充对话框的布局
		View dialogView = LayoutInflater.from(activity).inflate(
				R.layout.dialog_first_conference_tip, null);
		// 初始化控件
		dialog.setContentView(dialogView);
		TextView tvFackBtn = (TextView) dialogView
				.findViewById(R.id.dialog_ok_btn);
		tvFackBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss() also fires any cancel listener the caller sets.
				dialog.cancel();
			}
		});
		final Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Offsets in pixels from the top-right corner given by the gravity below: 5 from the right
		// and 10 from the top.
		lp.x = 5;
		lp.y = 10;
		dialogWindow.setGravity(Gravity.RIGHT | Gravity.TOP);
		dialogWindow.setAttributes(lp);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public static Dialog firstCreateMeeting(Activity activity, int csTime,
			int statusBarHeight) {
		final Dialog dialog = new Dialog(activity, R.style.Theme_CustomDialog);
		// 填充对话框的布局
		View dialogView = LayoutInflater.from(activity).inflate(
				R.layout.dialog_first_create_meeting, null);
		// 初始化控件
		dialog.setContentView(dialogView);
		// Works through the dialog because setContentView already attached the layout.
		RelativeLayout iconHead = (RelativeLayout) dialog
				.findViewById(R.id.dialog_layout);
		TextView btnIknow = (TextView) dialogView
				.findViewById(R.id.dialog_ok_btn);
		TextView tvDialogMsg = (TextView) dialogView
				.findViewById(R.id.dialog_msg);
		tvDialogMsg.setText("该标志表示，与会人通过系统电话入会，这会消耗您的团队通话时长");
		int screenWidth = DisplayUtils.getDisplayWidth(activity);
		// Converts the screen width to dp, removes 40dp and divides by 4. A 360dp-wide screen
		// gives (360-40)/4 = 80.
		int nSpace = (DensityUtils.px2dip(activity, screenWidth) - 40) / 4;
		int nRelL = nSpace - 60;
		// Integer division runs before the multiply. With nSpace 80, nRelL is 20 and nPadding is
		// 20/2*3 = 30, so the left padding becomes 110dp. An odd nRelL of 21 also gives 30.
		int nPadding = nRelL / 2 * 3;

		iconHead.setPadding(DensityUtils.dip2px(activity, nPadding + 80), 0, 0,
				0);

		final Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Vertical offset: 177dp plus the status bar height, which is already in pixels. At
		// density 2.0 with a 50-pixel bar this is 404 pixels from the top.
		int nXposition = DensityUtils.dip2px(activity, 177.0F) + statusBarHeight;
		lp.y = nXposition;
		// Stretches the dialog to the full screen width in pixels.
		lp.width = screenWidth;
		dialogWindow.setGravity(Gravity.TOP);
		dialogWindow.setAttributes(lp);
		btnIknow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	/**
	 * 输入会议主题对话框
	 */
	public static Dialog inputConTheme(Activity activity,TextWatcher textWatcher,OnClickListener listener) {
		final Dialog dialog = new Dialog(activity, R.style.Theme_CustomDialog);
		//填充对话框的布局
		View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_input_theme, null);
		//初始化控件
		dialog.setContentView(dialogView);
		EditText tv_theme =(EditText)dialogView.findViewById(R.id.contact_dialog_et_conf);
		TextView tv_cancel=(TextView)dialogView.findViewById(R.id.contact_dialog_tv_cancel);
		TextView tv_affirm=(TextView)dialogView.findViewById(R.id.contact_dialog_tv_ok);
		// The watcher sees every edit to the theme field, for example to validate it with
		// checkThemeLegal.
		tv_theme.addTextChangedListener(textWatcher);
		// Cancel and confirm share one listener, so it must tell them apart by view id. The dialog
		// does not dismiss itself.
		tv_cancel.setOnClickListener(listener);
		tv_affirm.setOnClickListener(listener);
		return dialog;
	}



}
