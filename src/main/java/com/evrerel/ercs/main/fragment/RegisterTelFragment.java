/*
 * Collects the phone number for registration and moves on to the code-entry screen. The layout is
 * inflated once and cached in view, so initViews and setLinsteners run only on the first
 * onCreateView, while the activity touch listener is added on every view creation and removed in
 * onDestroyView. Tapping next checks the number, stores it in the activity's registration info,
 * asks LoginManager to send a code, and swaps in a VerifyCodeFragment on the back stack. Focus and
 * text listeners keep the hint, error tip and next button in step with the field, and a tap
 * outside the field clears its focus and closes the keyboard.
 */
package com.evrerel.ercs.main.fragment;

import android.os.Bundle;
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
import com.evrerel.ercs.common.utils.KeyBoardUtil;
import com.evrerel.ercs.common.utils.StringUtils;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.main.activity.LoginActivity;
import com.evrerel.ercs.main.manager.LoginManager;
import com.evrerel.ercs.message.utils.MsgUtils;
import com.umeng.analytics.MobclickAgent;

public class RegisterTelFragment extends Fragment {

	private Button btn_login_register_tel_next;
	private TextView tv_login_register_tel_back;
	private TextView tv_login_register_tel_error_tip;
	private EditText et_login_register_tel_tel;
	private TextView tv_login_register_tel_tel_hint;

	/**
	 * Reused buffer that getLocationOnScreen fills with the field's on-screen x and y, read by the
	 * outside-tap test below.
	 */
	private int[] locations = new int[2];

	private View view;

	private String registerName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across back-stack returns, so typed text survives and
		// listeners are not attached a second time.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_login_register_tel, container, false);
			initViews();
			setLinsteners();
		}
		((LoginActivity) getActivity()).registerMyTouchListener(mTouchListener);
		// Registered on every view creation, including a reused view, to pair with the unregister
		// in onDestroyView.
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("RegisterTelFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterTelFragment");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the keyboard whenever the fragment stops, for example after next replaces it with
		// the code screen.
		KeyBoardUtil.closeKeybord(et_login_register_tel_tel, getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((LoginActivity) getActivity()).unRegisterMyTouchListener(mTouchListener);
	}

	public void initViews() {
		tv_login_register_tel_tel_hint = (TextView) view.findViewById(R.id.tv_login_register_tel_tel_hint);
		tv_login_register_tel_back = (TextView) view.findViewById(R.id.tv_login_register_tel_back);
		tv_login_register_tel_error_tip = (TextView) view.findViewById(R.id.tv_login_register_tel_error_tip);
		et_login_register_tel_tel = (EditText) view.findViewById(R.id.et_login_register_tel_tel);
		btn_login_register_tel_next = (Button) view.findViewById(R.id.btn_login_register_tel_next);

	}

	public void setLinsteners() {
		btn_login_register_tel_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ViewUtil.canClick()) {
					// The text must pass StringUtils.isChinaMobileNum with true as second argument
					// before anything is stored or sent; otherwise only the error tip is shown.
					boolean is_match = StringUtils.isChinaMobileNum(et_login_register_tel_tel.getText().toString(), true);
					if (is_match) {
						tv_login_register_tel_error_tip.setVisibility(View.GONE);
						((LoginActivity) getActivity()).getRegstierInfo().setTel(et_login_register_tel_tel.getText().toString());
						FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
						// The same text goes to three places: the registration info, the code
						// request and the new fragment's arguments, tagged FROM_REGISTER so its
						// confirm button registers instead of logging in.
						LoginManager.getInstance().sendVerifyCodeAsync(et_login_register_tel_tel.getText().toString(), 600);
						fragmentTransaction.replace(R.id.fl_login_content, VerifyCodeFragment.newInstance(et_login_register_tel_tel.getText().toString(), VerifyCodeFragment.FROM_REGISTER));
						// Adding to the back stack lets the code screen's back button pop back to
						// this fragment and its cached view.
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					} else {
						tv_login_register_tel_error_tip.setVisibility(View.VISIBLE);
					}
				}
			}

		});

		tv_login_register_tel_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ViewUtil.canClick()) {
					getFragmentManager().popBackStack();
				}

			}
		});

		et_login_register_tel_tel.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					tv_login_register_tel_tel_hint.setVisibility(View.GONE);
				} else {
					// Losing focus restores the hint only when the field is empty, so it never
					// overlaps typed digits.
					if (TextUtils.isEmpty(et_login_register_tel_tel.getText())) {
						tv_login_register_tel_tel_hint.setVisibility(View.VISIBLE);
					} else {
						tv_login_register_tel_tel_hint.setVisibility(View.GONE);
					}
				}

			}
		});

		et_login_register_tel_tel.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Next is enabled only for non-empty text, and typing hides an earlier error tip;
				// the button's state before the first edit comes from the layout.
				if (!TextUtils.isEmpty(et_login_register_tel_tel.getText())) {
					btn_login_register_tel_next.setEnabled(true);
					tv_login_register_tel_error_tip.setVisibility(View.GONE);
				} else {
					btn_login_register_tel_next.setEnabled(false);
				}

			}
		});
	}

	private LoginActivity.MyTouchListener mTouchListener = new LoginActivity.MyTouchListener() {
		@Override
		public void onTouchEvent(MotionEvent event) {
			// 处理手势事件
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Acts only when some view holds focus in an attached window and the field exists;
				// presses inside the field's bounds leave the keyboard open.
				if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null && et_login_register_tel_tel != null) {
					et_login_register_tel_tel.getLocationOnScreen(locations);
					boolean isInner = MsgUtils.isTouchInsideView(event.getRawX(), event.getRawY(), et_login_register_tel_tel.getWidth(), et_login_register_tel_tel.getHeight(), locations);
					if (!isInner) {
						// Clearing focus fires the focus listener, which brings the hint back if
						// the field is empty.
						et_login_register_tel_tel.clearFocus();
						KeyBoardUtil.closeKeybord(et_login_register_tel_tel, getActivity());
					}
				}
			}
		}
	};
}
