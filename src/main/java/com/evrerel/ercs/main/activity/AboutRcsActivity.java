/*
 * Shows an about screen with a fixed version label and rows that open web pages or check for app
 * updates. A tap on the update row shows a loading dialog and asks the server for the latest
 * version. The reply either reports that the app is current (HTTP 204) or is parsed into an update
 * dialog. Confirming that dialog downloads the package while the same dialog shows progress. The
 * file is handed to the dialog only when its package name and signatures match the installed app;
 * otherwise it is deleted. The click handler and the asynchronous callbacks share checkingDialog
 * and newUpdateDialog.
 */
package com.evrerel.ercs.main.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.evrerel.ercs.R;
import com.evrerel.ercs.app.RCSApp;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseActivity;
import com.evrerel.ercs.common.utils.DialogFactory;
import com.evrerel.ercs.common.utils.FileUtil;
import com.evrerel.ercs.common.utils.MyLogger;
import com.evrerel.ercs.common.utils.ViewUtil;
import com.evrerel.ercs.common.utils.app.HttpEqClient;
import com.evrerel.ercs.common.utils.xutils.HttpUtils;
import com.evrerel.ercs.common.utils.xutils.exception.HttpException;
import com.evrerel.ercs.common.utils.xutils.http.ResponseInfo;
import com.evrerel.ercs.common.utils.xutils.http.callback.RequestCallBack;
import com.evrerel.ercs.common.view.dialog.DownloadProgressDialog;
import com.evrerel.ercs.discover.activity.RcsWebActivity;
import com.evrerel.ercs.main.manager.AccountManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;

import org.apache.http.Header;

/**
 * More界面里面的关于RCS Client 界面
 * 
 * 
 */
public class AboutRcsActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	/**
	 * Created lazily by showCheckUpdateDialog and set back to null by dismissCheckUpdateDialog, so
	 * null or not showing means no version check is waiting for a reply.
	 */
	private Dialog checkingDialog;
	/**
	 * Created on the first download and reused for every later download from this screen.
	 */
	private HttpUtils httpUtils = null;

	/**
	 * 显示关于界面
	 * @param context
	 */
	public static void showActivity(Context context) {
		Intent intent = new Intent(context, AboutRcsActivity.class);
		
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_about);
		initView();
	}

	protected void initView() {
		setTitle(getResources().getString(R.string.rcs_about));
		// The navigation listener only closes the screen through finishActivity.
		initNavigation(0, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishActivity();
			}
		});
		
		/** 设置版本*/
		((TextView)findViewById(R.id.about_content_tv)).setText("1.5.2");
		
		// Each of these rows routes to onClick below, which chooses its action by view id.
		findViewById(R.id.about_go_point).setOnClickListener(this);
		findViewById(R.id.about_go_help).setOnClickListener(this);
		findViewById(R.id.about_go_advice).setOnClickListener(this);
		findViewById(R.id.about_go_update).setOnClickListener(this);
		findViewById(R.id.about_go_policy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_icon_iv:
			((TextView)findViewById(R.id.about_content_tv)).setText("1.5.2_376");
			break;

		case R.id.about_go_help:
			// When ViewUtil.canClick() returns false, the tap is dropped before the analytics
			// event is sent or the page opens.
			if(ViewUtil.canClick()){
				MobclickAgent.onEvent(this, "HelpAndFeedback");
				// The page title comes from resources and the address from AccountManager; the
				// final false is passed through unchanged to RcsWebActivity.
				RcsWebActivity.showActivity(AboutRcsActivity.this,getResources().getString(R.string.about_go_help_and_feedback),AccountManager.getInstance().getHelpAndFeedBackUrl(),false);
			}
			break;
		case R.id.about_go_update:
			MobclickAgent.onEvent(this, "CheckForNewVersion");
			// The update check has no canClick() guard. A second tap while the checking dialog
			// is showing is ignored, so only one request runs at a time.
			if (checkingDialog == null || !checkingDialog.isShowing()) {
				checkUpdateProcess();
			}
			break;
		case R.id.about_go_policy:
			if(ViewUtil.canClick()){
				MobclickAgent.onEvent(this, "ProtocolsAndPolicy");
				// Unlike the help row, the policy page uses a fixed address instead of one
				// supplied by AccountManager.
				RcsWebActivity.showActivity(AboutRcsActivity.this,getResources().getString(R.string.about_go_policy),"https://privacy.example/webapp/UserPrivacy/index.html",false);
			}
			break;
		}
	}

	private void finishActivity() {
		finish();
	}

	public void onEventMainThread(IEventType iEventType) {
	}


	/**
	 * The checking dialog is shown before the request starts so it is visible while waiting. Both
	 * callbacks dismiss it, so the guard in onClick allows a new check afterwards.
	 */
	private void checkUpdateProcess() {
		showCheckUpdateDialog();
		/** 先检查如果现在是最新版本 */
		HttpEqClient.get("/neas/v1/versions", null,
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A failed request is reported to the user as a failed check, so network
						// errors are not mistaken for up-to-date results.
						dismissCheckUpdateDialog();
						MyLogger.getLogger().d(
								"Check update failed, response is "
										+ responseString);
						Toast.makeText(AboutRcsActivity.this, "检查更新失败，请稍后重试",
								Toast.LENGTH_SHORT).show();
					}

					// Any success response, 204 included, first stores the current time under
					// UPDATE_APPVERSON_TIME_L and closes the checking dialog. Only then is the
					// status code examined.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						// 保存升级时间
						RCSApp.getInstance()
								.getPreferences()
								.edit()
								.putLong("UPDATE_APPVERSON_TIME_L",
										System.currentTimeMillis()).commit();
						dismissCheckUpdateDialog();
						// 204 carries no body and means no newer version. Every other success code
						// is parsed as a JSON object with version, is_force, description, file_url
						// and size.
						if (statusCode == 204) {
							Toast.makeText(AboutRcsActivity.this, "当前已是最新版本",
									Toast.LENGTH_SHORT).show();
						} else {
							JSONObject jsonObject = JSONObject
									.parseObject(responseString);
							String newVersion = jsonObject.getString("version");
							boolean isForce = jsonObject.getBoolean("is_force");
							String description = jsonObject
									.getString("description");
							final String downUrl = jsonObject
									.getString("file_url");
							// The size is divided by 1000 and labelled MB. For example, a size of
							// 25000 gives 25000 * 1.0f / 1000 = 25.0, shown as "25.0 MB".
							long fileLength = jsonObject.getLongValue("size");
							// The version string is embedded in the file name. Version 2.0 gives
							// yiqi2.0.apk, which is later appended to FileUtil.MTC_DOWN_PATH.
							final String localFileName = "yiqi" + newVersion
									+ ".apk";

							// The ASCII semicolon is tried before the full-width one. "Fix A;Fix
							// B" becomes two tips, a description with neither separator replaces
							// the single default entry, and an empty description keeps the
							// default.
							String[] tips = {"无更新日志"};
							if (!TextUtils.isEmpty(description)) {
								if (description.contains(";")) {
									tips = description.split(";");
								} else if (description.contains("；")) {
									tips = description.split("；");
								} else {
									tips[0] = description;
								}
							}

							// A forced update first removes the SDK service config and then builds
							// the dialog with false and no cancel label. The optional update
							// passes true and a cancel label.
							if (isForce) {
								MyLogger.getLogger().d("removeServiceConfig");
								SDKSharedPreferences.removeServiceConfig();
								newUpdateDialog = DialogFactory
										.getNewUpdateConfirmDialog(false,
												AboutRcsActivity.this,
												String.format(getResources()
														.getString(
																R.string.upgrade_version_tip),
														newVersion),
												String.format(
														getResources()
																.getString(
																		R.string.upgrade_size),
														(fileLength * 1.0f / 1000)
																+ " MB"),
												tips,
												null,
												getResources().getString(
														R.string.upgrade),
												null, new View.OnClickListener() {
													@Override
													public void onClick(
															View view) {
														// newUpdateDialog is read when the button is tapped,
														// so the download reports to whatever dialog the
														// field holds at that moment.
														downLoadFile(
																newUpdateDialog,
																downUrl,
																FileUtil.MTC_DOWN_PATH
																		+ localFileName);
													}
												});
								// The dialog is shown only if it is not already visible.
								if (newUpdateDialog != null
										&& !newUpdateDialog.isShowing()) {
									newUpdateDialog.show();
								}
							} else {
								newUpdateDialog = DialogFactory
										.getNewUpdateConfirmDialog(true,
												AboutRcsActivity.this,
												String.format(getResources()
														.getString(
																R.string.upgrade_version_tip),
														newVersion),
												String.format(
														getResources()
																.getString(
																		R.string.upgrade_size),
														(fileLength * 1.0f / 1000)
																+ " MB"),
												tips,
												getResources().getString(
														R.string.cancel),
												getResources().getString(
														R.string.upgrade),
												null, new View.OnClickListener() {
													@Override
													public void onClick(
															View view) {
														downLoadFile(
																newUpdateDialog,
																downUrl,
																FileUtil.MTC_DOWN_PATH
																		+ localFileName);
													}
												});
								if (newUpdateDialog != null
										&& !newUpdateDialog.isShowing()) {
									newUpdateDialog.show();
								}
							}
						}
					}
				});

	}

	/**
	 * Holds the update dialog from the latest check that found a version. The same object later
	 * displays download progress and receives the verified file.
	 */
	private DownloadProgressDialog newUpdateDialog = null;

	/** 显示一个请稍后的中转提示框 */
	private void showCheckUpdateDialog() {
		// An existing dialog is reused; dismissCheckUpdateDialog clears the field, so the next
		// check builds a new one.
		if (checkingDialog == null) {
			checkingDialog = DialogFactory.getLoadingDialog(this, "检查更新");
		}
		if (!checkingDialog.isShowing()) {
			checkingDialog.show();
		}
	}

	private void dismissCheckUpdateDialog() {
		if (checkingDialog != null) {
			if (checkingDialog.isShowing()) {
				checkingDialog.dismiss();
			}
			// Clearing the reference makes the null check in onClick treat the check as finished.
			checkingDialog = null;
		}
	}

	/** 获取版本号 */
	private String getVersionName() {
		String packageName = getPackageName();
		String version = null;
		try {
			version = getPackageManager().getPackageInfo(packageName, 0).versionName;
			int versionCode = getPackageManager().getPackageInfo(packageName,
					0).versionCode;
			version = version + "." + versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = null;
		}
		return version;
	}

	public void downLoadFile(final DownloadProgressDialog dialog,
			final String url, final String filePath) {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
		}
		// Progress, success and failure all report to the dialog passed in by the confirm button.
		httpUtils.download(url, filePath, new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				MyLogger.getLogger()
						.d(url + " down Success, localFile="
								+ responseInfo.result.getAbsolutePath());
				// The downloaded file is handed on only after its signature check passes. A
				// mismatch deletes the file and closes the dialog, so nothing is offered for
				// install.
				if (hasSameSignature(filePath)) {
					dialog.complementUpdate(new File(filePath));
				} else {
					MyLogger.getLogger().d(
							url + " signature does not match installed package");
					new File(filePath).delete();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				super.onLoading(total, current, isUploading);

				// Progress is a whole percentage: current 512 of total 2048 gives 0.25, which
				// becomes 25.
				float result = (float) (current * 1.0 / total);
				int progress = (int) (result * 100);
				dialog.updateProgress(progress);
			}

			@Override
			public void onFailure(HttpException exception, String fileSavePath) {
				MyLogger.getLogger().d(
						url + " down Failure, exception="
								+ exception.getMessage());

				// A failed download only closes the dialog; no error message is shown here.
				if (dialog != null) {
					if (dialog.isShowing())
						dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Returns false if the archive cannot be parsed, has no signatures, or declares another
	 * package name. Otherwise the installed app's signature array must be non-empty and equal to
	 * the archive's element by element in the same order, and a missing installed package also
	 * gives false.
	 */
	private boolean hasSameSignature(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			Signature[] own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES).signatures;
			return own != null && own.length > 0
					&& Arrays.equals(own, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
