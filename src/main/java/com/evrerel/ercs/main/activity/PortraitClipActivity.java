/*
 * Lets the user crop a chosen picture into a new avatar and upload it. The picture path arrives as
 * the "pic_file" extra and is shown in a ClipImageLayout. Pressing confirm crops the image, writes
 * it as a JPEG to FileUtil.getPicOutPutPath(), asks AccountManager to upload that file and shows a
 * loading dialog. The result comes back later as a CreateResponseEvent on the main thread, where
 * the same dialog field is dismissed and the screen either closes or shows a toast.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.app.event.main.AccountUpdateEvent;
import com.evrerel.ercs.app.event.main.CreateResponseEvent;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.view.clipview.ClipImageLayout;
import com.evrerel.ercs.main.manager.AccountManager;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PortraitClipActivity extends BaseEventActivity implements View.OnClickListener {
	private RelativeLayout rl_title_bar_back;
	private TextView tv_title_bar_title;
	private TextView tv_title_bar_next;
	private ClipImageLayout mClipImageLayout;
	/**
	 * Image path read from the launching Intent in initDatas; initViews passes it to the clip
	 * view.
	 */
	private String pic_file;
	/**
	 * Created only after the upload request is sent, then dismissed by onEventMainThread.
	 */
	private Dialog loadingDialog;

	/**
	 * The extra key "pic_file" must match the key that initDatas reads back.
	 */
	public static void startPortraitClipActivity(Context context,String pic_file) {
		Intent intent = new Intent(context, PortraitClipActivity.class);
		intent.putExtra("pic_file", pic_file);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_account_clip_portrait);
		// Order matters: the view fields must exist, and pic_file must be loaded, before initViews
		// and setLinsteners use them.
		findViews();
		initDatas();
		initViews();
		setLinsteners();
	}

	public void findViews(){
		rl_title_bar_back = (RelativeLayout) findViewById(R.id.rl_title_bar_back);
		tv_title_bar_title = (TextView) findViewById(R.id.tv_title_bar_title);
		tv_title_bar_next = (TextView) findViewById(R.id.tv_title_bar_next);
		mClipImageLayout = (ClipImageLayout) findViewById(R.id.cil_account_portrait);
	}
	
	private void initDatas(){
		pic_file= getIntent().getStringExtra("pic_file");
	}

	public void initViews(){
		// Forces the title-bar "next" button to be fully opaque and visible so it can act as the
		// confirm button.
		tv_title_bar_next.setAlpha(1);
		tv_title_bar_next.setVisibility(View.VISIBLE);
		tv_title_bar_next.setText("确定");
		tv_title_bar_title.setText("设置头像");
		mClipImageLayout.setImageResource(pic_file);
	}
	
	private void setLinsteners(){
		tv_title_bar_next.setOnClickListener(this);
		rl_title_bar_back.setOnClickListener(this);
	}
	
	@Override
	public void onEventMainThread(IEventType iEventType) {
		if(iEventType instanceof CreateResponseEvent){
			CreateResponseEvent createResponseEvent=(CreateResponseEvent) iEventType;
			// Response type 0 counts as success; any other value is reported as a failed upload
			// and keeps the screen open.
			if(createResponseEvent.getResponse_type()==CreateResponseEvent.CREATE_REPONSE_SUCCESS){
				loadingDialog.dismiss();
				// The 4 matches the request type ShowAvatarActivity switches on to reload its
				// avatar image.
				EventBus.getDefault().post(new AccountUpdateEvent(4, 0));
				finish();
			}else{
				loadingDialog.dismiss();
				Toast.makeText(PortraitClipActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// title_bar
		case R.id.rl_title_bar_back:
			finish();
			break;
		case R.id.tv_title_bar_next:
			// The cropped bitmap is encoded in memory at JPEG quality 100, so the whole byte array
			// exists before the file is touched.
			Bitmap bitmap = mClipImageLayout.clip();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] datas = baos.toByteArray();
			File file = new File(FileUtil.getPicOutPutPath());

			FileOutputStream fop = null;
			try {
				fop = new FileOutputStream(file);
				if (!file.exists()) {
					file.createNewFile();
				}
				fop.write(datas);
				fop.flush();
				fop.close();
				// The upload starts only after the file has been written, flushed and closed; the
				// dialog appears afterwards.
				AccountManager.getInstance().uploadAccountPortrait(file);
				loadingDialog=DialogFactory.getLoadingDialog(PortraitClipActivity.this, "正在上传头像…");
				loadingDialog.show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(PortraitClipActivity.this, "头像保存失败", Toast.LENGTH_SHORT).show();
			} finally {
				// Closes the stream again on every path; any exception from that close is ignored.
				try {
					fop.close();
				} catch (Exception ex) {
				}
			}
			break;
		default:
			break;
		}
	}
}
