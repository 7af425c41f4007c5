/*
 * Shows the current user's avatar full-width with a menu to pick a new picture or save the shown
 * one. initData loads the "avatarUrl" extra and the account, and initView sizes the round image to
 * a screen-width square before loading it. Choosing a picture goes through ImageChooserActivity,
 * and onActivityResult passes the chosen path to PortraitClipActivity. When that upload succeeds,
 * an AccountUpdateEvent with request type 4 arrives here and reloads the image.
 */
package com.evrerel.ercs.main.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.app.HeadImgCreate;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.compressor.ImageUtil;
import com.evrerel.ercs.common.view.widget.RoundImageView;
import com.evrerel.ercs.main.bean.Account;
import com.evrerel.ercs.main.manager.AccountManager;
import com.evrerel.ercs.message.activity.ImageChooserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

/**
 * 设置头像页
 *
 */
public class ShowAvatarActivity extends BaseEventActivity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_avatar);
		// initData must run first because initView reads account.
		initData();
		initView();
	}

	public static void startActivity(Context context, String url) {
		Intent intent = new Intent(context, ShowAvatarActivity.class);
		intent.putExtra("avatarUrl", url);
		context.startActivity(intent);
	}

	@Override
	public void onEventMainThread(IEventType iEventType) {
		if (iEventType instanceof AccountUpdateEvent) {
			AccountUpdateEvent accountEvent = (AccountUpdateEvent) iEventType;
			switch (accountEvent.getRequest_type()) {
			case AccountUpdateEvent.TYPE_UPDATE_PORTRAIT:
				// Also updates avatarUrl, so a later "save" uses the freshly uploaded image.
				avatarUrl = HttpEqClient.Account.getUerHeadUrl(
						account.getUserId(), account.getAvatarTime(), false);
				ImageLoader.getInstance().displayImage(avatarUrl, avatarView);
				break;

			default:
				break;
			}
		}
	}

	ImageView iconMore;

	private void initView() {
		iconMore = (ImageView) findViewById(R.id.icon_more);
		rl_set_title_bar_back = (RelativeLayout) findViewById(R.id.rl_set_title_bar_back);
		iconMore.setOnClickListener(this);
		rl_set_title_bar_back.setOnClickListener(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		avatarView = (RoundImageView) findViewById(R.id.avatar);
		// The corner radius is set to the full screen width, the same value as the square's side.
		avatarView.setRectAdius(screenWidth);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) avatarView
				.getLayoutParams();
		// Width and height both equal the screen width; for example, a 1080-pixel-wide screen
		// gives a 1080×1080 avatar.
		lp.width = screenWidth;
		lp.height = screenWidth;
		avatarView.setLayoutParams(lp);
		// HeadImgCreate loads the first image; the listener then overlays a second one.
		HeadImgCreate.getAvatarBitmap(avatarView, account.getUserId(),
				account.getAvatarTime(), account.getName(), false,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {

					}

					@Override
					public void onLoadingFailed(String s, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String s, View view,
							Bitmap bitmap) {
						// Only when the account's avatar time is positive does it load the URL
						// built with the true flag over the first image.
						if (account.getAvatarTime() > 0) {
							ImageLoader.getInstance().displayImage(
									HttpEqClient.Account.getUerHeadUrl(
											account.getUserId(),
											account.getAvatarTime(), true),
									avatarView);
						}
					}

					@Override
					public void onLoadingCancelled(String s, View view) {

					}
				}, false);
		
	}

	private String avatarUrl;
	private int screenWidth;
	private int screenHeight;
	private Account account;

	private void initData() {
		// The URL passed in by the caller; the "save" option writes this image to the gallery.
		avatarUrl = getIntent().getStringExtra("avatarUrl");
		account = AccountManager.getInstance().getAccount();
	}

	RelativeLayout rl_set_title_bar_back;
	RoundImageView avatarView;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_set_title_bar_back:
			finish();
			break;
		case R.id.icon_more:
			// Dialog rows come from TEXT_LIST_DATA, so position 0 is "choose from album" and
			// position 1 is "save to phone".
			DialogFactory
					.getListDialog(this, TEXT_LIST_DATA,
							new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									switch (position) {
									case 0:
										ImageChooserActivity
												.startImageChooserActivitySingle(
														ShowAvatarActivity.this,
														"选择", "");
										break;
									case 1:
										// 保存图片
										ImageUtil.saveImageToGallery(avatarUrl, ShowAvatarActivity.this);
										break;
									default:
										break;
									}
								}
							}).show();
			break;

		default:
			break;
		}
	}

	private String pic_file;

	/**
	 * Item order must stay in step with the positions handled in onClick's dialog listener.
	 */
	final String TEXT_LIST_DATA[] = {"从手机相册选择", "保存到手机"};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored completely.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK) {
					// Request 0 only checks that pic_file points to an existing file and shows a
					// toast if it does not; it never changes pic_file.
					if (pic_file == null || !new File(pic_file).exists()) {
						Toast.makeText(this, "照片拍摄出错无法发送，请检查权限或稍后再试!",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 1:
				if (resultCode == RESULT_OK) {
					try {
						ArrayList<String> select_imgs = data
								.getStringArrayListExtra("select_imgs");
						if (select_imgs != null) {
							// Takes only the first selected path; a null list leaves pic_file
							// unchanged, and errors are only logged.
							pic_file = select_imgs.get(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
			// Runs for every successful result whatever the request code, passing the current
			// pic_file, which is the previous value if none was set.
			PortraitClipActivity.startPortraitClipActivity(this, pic_file);
		}
	}

}
