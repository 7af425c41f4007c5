/*
 * Takes a verification code either to log in by phone (FROM_VERIFY) or to finish registration
 * (FROM_REGISTER), chosen by the arguments newInstance packs. The view is inflated and wired once;
 * a VerifyCodeTask thread counts remain_time down under the fragment's lock and posts
 * VerifyCodeEvents, which onEventMainThread turns into the refresh button's label. Confirm hands
 * the code to LoginManager or RegisterManager, and their replies return as LoginResponseEvent or
 * RegisterResponseEvent through the same handler, which shows errors, offers login or moves on to
 * RegisterPswFragment. An SmsObserver on the SMS provider fills the field when AccountUtils finds
 * a code.
 */
package com.evrerel.ercs.main.fragment;

import android.app.Dialog;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.LoginResponseEvent;
import com.evrerel.ercs.app.event.main.RegisterResponseEvent;
import com.evrerel.ercs.app.event.main.VerifyCodeEvent;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.main.manager.RegisterManager;
import com.evrerel.ercs.main.utils.AccountUtils;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

public class VerifyCodeFragment extends Fragment {

	private Button btn_login_verify_code_confirm;
	private TextView tv_login_verify_code_back;
	private TextView tv_login_verify_code_error_tip;
	private TextView tv_login_verify_code_temp_tip;
	private EditText et_login_verify_code_name;
	private Button btn_login_verify_code_refresh;
	private TextView tv_login_verify_code_name_hint;

	private View view;

	/**
	 * Seconds left before a new code may be requested: set to 60 by startRefreshTask, decremented
	 * only by VerifyCodeTask while holding the fragment lock, and negative once the countdown has
	 * finished.
	 */
	private int remain_time;

	private int[] locations = new int[2];

	public static final int FROM_VERIFY = 0;
	public static final int FROM_REGISTER = 1;

	public static final String TEL = "tel";
	public static final String FROM = "from";

	public String verify_tel;

	/**
	 * Defaults to FROM_VERIFY, so a fragment without arguments takes the login path; Bundle.getInt
	 * also yields 0 for an absent key.
	 */
	public int from_type = 0;

	private VerifyCodeTask verifyCodeTask;

	private Dialog registerDialog;

	private Dialog confirmDialog;

	private SmsObserver smsObserver;

	private Uri SMS_INBOX = Uri.parse("content://sms/");

	private LoginActivity.MyTouchListener mTouchListener = new LoginActivity.MyTouchListener() {
		@Override
		public void onTouchEvent(MotionEvent event) {
			// 处理手势事件
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null && et_login_verify_code_name != null) {
					et_login_verify_code_name.getLocationOnScreen(locations);
					boolean isInner = MsgUtils.isTouchInsideView(event.getRawX(), event.getRawY(), et_login_verify_code_name.getWidth(), et_login_verify_code_name.getHeight(), locations);
					if (!isInner) {
						et_login_verify_code_name.clearFocus();
						KeyBoardUtil.closeKeybord(et_login_verify_code_name, getActivity());
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// First creation inflates, wires listeners and starts a fresh 60-second countdown. A
		// reused view only resumes counting from the remaining seconds, because onDestroyView
		// cancelled the old thread; once remain_time is negative the countdown stays finished.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_login_verify_code, container, false);
			initViews();
			setLinsteners();
			startRefreshTask();
		} else if (remain_time >= 0) {
			verifyCodeTask = new VerifyCodeTask();
			verifyCodeTask.start();
		}
		// Registered per view creation and unregistered in onDestroyView, so events are handled
		// only while this view exists.
		EventBus.getDefault().register(this);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		if (b != null) {
			// Keys match those written by newInstance; getString gives null for an absent key.
			verify_tel = b.getString("tel");
			from_type = b.getInt("from");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("VerifyCodeFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("VerifyCodeFragment");
	}

	@Override
	public void onStop() {
		super.onStop();
		KeyBoardUtil.closeKeybord(et_login_verify_code_name, getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
		// Stops the countdown with the view; remain_time keeps its value for the resume path in
		// onCreateView.
		if(verifyCodeTask != null) {
			verifyCodeTask.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The SMS observer is removed only here, not in onDestroyView, so it keeps filling the
		// cached field while the fragment sits on the back stack.
		if (smsObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(smsObserver);
			smsObserver = null;
		}
	}

	public void initViews() {
		tv_login_verify_code_name_hint = (TextView) view.findViewById(R.id.tv_login_verify_code_name_hint);
		tv_login_verify_code_back = (TextView) view.findViewById(R.id.tv_login_verify_code_back);
		tv_login_verify_code_error_tip = (TextView) view.findViewById(R.id.tv_login_verify_code_error_tip);
		tv_login_verify_code_temp_tip = (TextView) view.findViewById(R.id.tv_login_verify_code_temp_tip);
		et_login_verify_code_name = (EditText) view.findViewById(R.id.et_login_verify_code_name);
		btn_login_verify_code_confirm = (Button) view.findViewById(R.id.btn_login_verify_code_confirm);
		btn_login_verify_code_refresh = (Button) view.findViewById(R.id.btn_login_verify_code_refresh);

		// Appends the phone number to the layout's tip text, which relies on onCreate having read
		// verify_tel first.
		tv_login_verify_code_temp_tip.setText(tv_login_verify_code_temp_tip.getText() + verify_tel);
	}

	public void setLinsteners() {
		smsObserver = new SmsObserver(getActivity(), new Handler());
		getActivity().getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
		btn_login_verify_code_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ViewUtil.canClick()) {
					// Resets the tip to the default wrong-code text and hides it as invisible
					// rather than gone, so its layout space stays; a later branch or event shows
					// it again.
					tv_login_verify_code_error_tip.setText("验证码错误");
					tv_login_verify_code_error_tip.setVisibility(View.INVISIBLE);
					// Login path: any non-empty code is sent with the number and the string
					// verify_code; the result arrives later as a LoginResponseEvent.
					if (from_type == FROM_VERIFY) {
						String verify_code = et_login_verify_code_name.getText().toString();
						if (verify_code.length() >= 1) {
							Dialog loginDialog = ((LoginActivity) getActivity()).getLoginDialog();
							if (loginDialog != null) {
								loginDialog.show();
							}
							LoginManager.getInstance().getLoginAccessTokenAsync(verify_tel,verify_code,"verify_code");
						} else {
							tv_login_verify_code_error_tip.setVisibility(View.VISIBLE);
						}
					} else {
						String verify_code = et_login_verify_code_name.getText().toString();
						if (verify_code.length() >= 1) {
							// Register path: the dialog is kept in registerDialog so the
							// RegisterResponseEvent handler can dismiss it; the registration info
							// carries the number stored by RegisterTelFragment.
							registerDialog = DialogFactory.getLoadingDialog(getActivity(),"正在注册…");
							registerDialog.show();
							RegisterManager.getInstance().registerAccount(((LoginActivity) getActivity()).getRegstierInfo(),verify_code);
						} else {
							tv_login_verify_code_error_tip.setVisibility(View.VISIBLE);
						}
					}
				}
			}

		});

		tv_login_verify_code_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ViewUtil.canClick()) {
					getFragmentManager().popBackStack();
				}
			}
		});

		btn_login_verify_code_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ViewUtil.canClick()) {
					// Refresh stays disabled until a VerifyCodeEvent with remain 0 re-enables it,
					// and startRefreshTask cancels any running countdown before resetting to 60.
					btn_login_verify_code_refresh.setEnabled(false);
					tv_login_verify_code_error_tip.setVisibility(View.GONE);
					et_login_verify_code_name.setText("");
					LoginManager.getInstance().sendVerifyCodeAsync(verify_tel, 600);
					startRefreshTask();
				}
			}
		});

		et_login_verify_code_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					tv_login_verify_code_name_hint.setVisibility(View.GONE);
				} else {
					if (TextUtils.isEmpty(et_login_verify_code_name.getText())) {
						tv_login_verify_code_name_hint.setVisibility(View.VISIBLE);
					} else {
						tv_login_verify_code_name_hint.setVisibility(View.GONE);
					}
				}

			}
		});

		et_login_verify_code_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Confirm is enabled only for non-empty text, matching the length check in its
				// click handler.
				if (!TextUtils.isEmpty(et_login_verify_code_name.getText())) {
					btn_login_verify_code_confirm.setEnabled(true);
					tv_login_verify_code_error_tip.setVisibility(View.GONE);
				} else {
					btn_login_verify_code_confirm.setEnabled(false);
				}

			}
		});
	}

	// Fills in the verification code when a new SMS arrives
	class SmsObserver extends ContentObserver {

		public SmsObserver(Context context, Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Runs on each change under the SMS URI; a null result leaves the field as it is.
			String verify_code = AccountUtils.getVerifyCodeFromSms();
			if(verify_code != null){
				et_login_verify_code_name.setText(verify_code);
				btn_login_verify_code_confirm.setEnabled(true);
				tv_login_verify_code_error_tip.setVisibility(View.GONE);
				tv_login_verify_code_name_hint.setVisibility(View.GONE);
			}
			
		}
	}


	/**
	 * The old thread may still be sleeping, but it rechecks isCancel under the same lock before
	 * posting, so it never decrements the new count.
	 */
	public void startRefreshTask() {
		if(verifyCodeTask != null) {
			verifyCodeTask.cancel();
		}
		remain_time = 60;
		verifyCodeTask = new VerifyCodeTask();
		verifyCodeTask.start();
	}


	/**
	 * EventBus delivers this method on the main thread, so counts posted from VerifyCodeTask's
	 * thread can update the button. Example: starting at 60, the label runs from (60s) to (1s),
	 * then remain 0 enables the button with the plain label.
	 */
	public void onEventMainThread(IEventType event) {
		if (event instanceof VerifyCodeEvent) {
			VerifyCodeEvent verifyCodeEvent = (VerifyCodeEvent) event;
			int remain = verifyCodeEvent.getRemain();
			if (remain == 0) {
				btn_login_verify_code_refresh.setEnabled(true);
				btn_login_verify_code_refresh.setText("重新获取");
			} else {
				btn_login_verify_code_refresh.setText("重新获取(" + remain + "s)");
			}
		}
		// Only the register and login branches exclude each other; a VerifyCodeEvent is handled by
		// the first if alone.
		if (event instanceof RegisterResponseEvent) {
			RegisterResponseEvent responseEvent = (RegisterResponseEvent) event;
			if (responseEvent.getResponse_type() == RegisterResponseEvent.REGISTER_REPONSE_SUCCESS) {
				registerDialog.dismiss();
				FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fl_login_content, new RegisterPswFragment());
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			} else {
				registerDialog.dismiss();
				// The failure text is parsed as JSON: an error_description equal to the
				// already-registered message opens a login prompt and returns before the tip is
				// shown; any other description is shown as is, a missing key gives a generic
				// register error, and unparsable text a request-failed message.
				try {
					JSONObject jsonObject = new JSONObject(responseEvent.getResponse_msg());
					if(jsonObject.has("error_description")){
						String error_str = jsonObject.getString("error_description");
						if(error_str.equals("该手机号已注册")){
							confirmDialog = DialogFactory.getConfirmDialog(getActivity(), verify_tel+"已注册，是否直接登录？", "取消", "登录", 
									null, new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									confirmDialog.dismiss();
									((LoginActivity)getActivity()).getLoginDialog().show();
									// Logs in with the code already typed, as the verify_code
									// type, reusing the activity's login dialog.
									LoginManager.getInstance().getLoginAccessTokenAsync(verify_tel,
											et_login_verify_code_name.getText().toString(),"verify_code");
								}
							});
							confirmDialog.show();
							return;
						} else {
							tv_login_verify_code_error_tip.setText(error_str);
						}
					}else {
						tv_login_verify_code_error_tip.setText("注册异常");
					}
				} catch (Exception e) {
					tv_login_verify_code_error_tip.setText("请求失败，请重新操作");
				}
				tv_login_verify_code_error_tip.setVisibility(View.VISIBLE);
			}
		} else if (event instanceof LoginResponseEvent) {
			LoginResponseEvent loginResponseEvent = (LoginResponseEvent) event;
			// Only failures are handled here; successes of these requests get no handling in this
			// fragment.
			switch (loginResponseEvent.getRequest_type()) {
			case LoginResponseEvent.REQUEST_TOKEN:
				// For a token failure, the server text is shown only for the unregistered-number
				// message and every other description shows the wrong-code tip. JSON without
				// error_description shows nothing, and a parse failure shows the network message.
				if (loginResponseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_FAIL) {
					try {
						JSONObject jsonObject = new JSONObject(loginResponseEvent.getResponse_msg());
						if(jsonObject.has("error_description")){
							String error = jsonObject.getString("error_description");
							if (error.equals("手机号未注册")) {
								tv_login_verify_code_error_tip.setText(error);
							}else {
								tv_login_verify_code_error_tip.setText("验证码错误");
							}
							tv_login_verify_code_error_tip.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						tv_login_verify_code_error_tip.setText("网络连接存在问题，请稍后再试");
						tv_login_verify_code_error_tip.setVisibility(View.VISIBLE);
					}
				}
				break;
			case LoginResponseEvent.REQUEST_DEFAULT_CORP:
				if (loginResponseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_FAIL) {
					tv_login_verify_code_error_tip.setText("登录团队失败");
					tv_login_verify_code_error_tip.setVisibility(View.VISIBLE);
				}
				break;
			case LoginResponseEvent.REQUEST_CORP_LIST:
				if (loginResponseEvent.getResponse_type() == LoginResponseEvent.LOGIN_REPONSE_FAIL) {
					tv_login_verify_code_error_tip.setText("获取团队列表失败");
					tv_login_verify_code_error_tip.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}

	// Posts the remaining seconds once a second until cancelled or run out
	private class VerifyCodeTask extends Thread {
		/**
		 * volatile so a flag set by cancel on the main thread is seen by the outer loop test
		 * without taking the lock.
		 */
		private volatile boolean isCancel = false;

		public VerifyCodeTask() {
			isCancel = false;
		}

		@Override
		public void run() {

			// isCancel is volatile, and the check and countdown step run under the fragment lock.
			while (!isCancel) {

				try {
					synchronized (VerifyCodeFragment.this) {
						if (isCancel) {
							break;
						}
						// Posts the current value and then decrements: 60 posts 60 and leaves 59,
						// and so on down to 0; at -1 the thread flags itself cancelled and exits,
						// after 61 events in all.
						if (remain_time < 0) {
							isCancel = true;
						} else {
							EventBus.getDefault().post(new VerifyCodeEvent(remain_time--));
						}
					}
					// The sleep sits outside the lock so cancel and startRefreshTask never wait up
					// to a second; interrupts are swallowed and the loop goes on.
					Thread.sleep(1000);
				} catch (Exception e) {

				}

			}
		}

		/**
		 * Taking the fragment lock means no post or decrement is in progress once this returns;
		 * the result is always true.
		 */
		public boolean cancel() {
			synchronized (VerifyCodeFragment.this) {
				isCancel = true;
			}
			return true;
		}
	}

	/**
	 * Packs the number and FROM_VERIFY or FROM_REGISTER under the keys tel and from, which
	 * onCreate reads back.
	 */
	public static VerifyCodeFragment newInstance(String tel, int from_type) {

		Bundle args = new Bundle();
		args.putString("tel", tel);
		args.putInt("from", from_type);
		VerifyCodeFragment fragment = new VerifyCodeFragment();
		fragment.setArguments(args);

		return fragment;
	}

}
