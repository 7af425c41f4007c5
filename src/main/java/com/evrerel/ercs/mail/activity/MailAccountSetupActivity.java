/*
 * Form for editing a mail account's username, password, IMAP and SMTP servers, ports and SSL
 * flags. It is started for a result, and its fields are pre-filled from the launching intent's
 * extras. Saving returns the edited values under the same key constants with RESULT_OK, while the
 * navigation button returns RESULT_CANCELED. The SSL switches rewrite their port fields to the
 * standard port for each mode. Saving proceeds only when all six text fields are filled; otherwise
 * a toast asks for complete information.
 */
package com.evrerel.ercs.mail.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.app.event.base.IEventType;
import com.evrerel.ercs.common.base.activity.BaseEventActivity;

import org.apache.http.util.TextUtils;

/**
 * 邮箱账号的基本信息，收发服务器，服务器端口，是否开启SSL
 */
public class MailAccountSetupActivity extends BaseEventActivity{
	/**
	 * These keys serve both as the launching extras and as the result bundle keys, so callers read
	 * the result with the same names they sent.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String IMAP_SERVER = "imapserver";
	public static final String IMAP_SSL = "imapssl";
	public static final String SMTP_SERVER = "smtpserver";
	public static final String SMTP_SSL= "smtpssl";
	public static final String IMAP_PORT = "imapPort";
	public static final String SMTP_PORT = "smtpPort";
	/**
	 * Request code passed to startActivityForResult; the caller's onActivityResult should match on
	 * it.
	 */
	public static int REQUEST_FOR_SETUP_ACCOUNT = 1234;

	private EditText imapServerEt;
	private EditText userNameEt;
	private EditText passwordEt;
	private EditText imapPortEt;
	private Switch imapSetSSL;
	private EditText smtpServerEt;
	private EditText smtpPortEtEt;
	private Switch smtpSetSSL;
	private boolean useImapSSL = true;
	private boolean useSmtpSSL = true;
	private int imapPort  = 993;
	private int smtpPort = 465;

	/**
	 * The context must be an Activity because it is cast for startActivityForResult, and the
	 * result is delivered back to that activity.
	 */
	public static void showActivity(Context context,String username,String password,String imapServer,String smtpServer,boolean useImapSSL,boolean useSmtpSSl,int imapPort,int smtpPort) {
		Intent intent = new Intent(context, MailAccountSetupActivity.class);
		intent.putExtra(USERNAME,username);
		intent.putExtra(PASSWORD,password);
		intent.putExtra(IMAP_SERVER,imapServer);
		intent.putExtra(SMTP_SERVER,smtpServer);
		intent.putExtra(IMAP_SSL, useImapSSL);
		intent.putExtra(SMTP_SSL, useSmtpSSl);
		intent.putExtra(IMAP_PORT, imapPort);
		intent.putExtra(SMTP_PORT, smtpPort);
		((Activity)context).startActivityForResult(intent,REQUEST_FOR_SETUP_ACCOUNT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_account_setup);
		initView();
		setTitle("服务器设置");
		setUpListeners();
	}

	private void initView() {
		imapServerEt = (EditText) findViewById(R.id.et_imap_server);
		userNameEt = (EditText) findViewById(R.id.et_username);
		passwordEt = (EditText) findViewById(R.id.et_password);
		imapPortEt = (EditText) findViewById(R.id.et_imap_port);
		imapSetSSL = (Switch) findViewById(R.id.switch_imap_SSL);
		smtpServerEt = (EditText) findViewById(R.id.et_smtp_server);
		smtpPortEtEt = (EditText) findViewById(R.id.et_smtp_port);
		smtpSetSSL = (Switch) findViewById(R.id.switch_smtp_SSL);

		// The switches are set here, before setUpListeners attaches their change listeners, so
		// ports from the intent are kept instead of being reset. Missing port extras default to
		// 993 and 465, and missing SSL extras default to true.
		imapServerEt.setText(getIntent().getStringExtra(IMAP_SERVER));
		userNameEt.setText(getIntent().getStringExtra(USERNAME));
		passwordEt.setText(getIntent().getStringExtra(PASSWORD));
		// Appending an empty string turns the int into text, so 993 becomes "993".
		imapPortEt.setText(getIntent().getIntExtra(IMAP_PORT,993) + "");
		imapSetSSL.setChecked(getIntent().getBooleanExtra(IMAP_SSL, true));
		smtpServerEt.setText(getIntent().getStringExtra(SMTP_SERVER));
		smtpPortEtEt.setText(getIntent().getIntExtra(SMTP_PORT,465) + "");
		smtpSetSSL.setChecked(getIntent().getBooleanExtra(SMTP_SSL,true));
	}

	private void setUpListeners() {
		initNavigation(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving through navigation reports a cancel, so the caller gets no data back.
				setResult(Activity.RESULT_CANCELED);
				MailAccountSetupActivity.this.finish();
			}
		});
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_save:
						// The check covers emptiness only; the port text is then turned into an
						// int with Integer.parseInt.
						if(isInfoCompleted()){
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString(IMAP_SERVER,imapServerEt.getText().toString());
							bundle.putString(USERNAME,userNameEt.getText().toString());
							bundle.putString(PASSWORD,passwordEt.getText().toString());
							bundle.putInt(IMAP_PORT, Integer.parseInt(imapPortEt.getText().toString()));
							bundle.putBoolean(IMAP_SSL, imapSetSSL.isChecked());
							bundle.putString(SMTP_SERVER,smtpServerEt.getText().toString());
							bundle.putInt(SMTP_PORT,Integer.parseInt(smtpPortEtEt.getText().toString()));
							bundle.putBoolean(SMTP_SSL,smtpSetSSL.isChecked());
							intent.putExtras(bundle);
							setResult(Activity.RESULT_OK,intent);
							MailAccountSetupActivity.this.finish();
						}else{
							Toast.makeText(MailAccountSetupActivity.this,"请填写完整的信息！",Toast.LENGTH_SHORT).show();
						}
						break;
				}
				// Returns false whether or not the save item was handled.
				return false;
			}
		});

		imapSetSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 // Toggling overwrites any port the user typed. For example, turning IMAP SSL off
				 // shows 143, and turning it back on shows 993.
				 if(isChecked){
					 imapPortEt.setText("993");//SSL的端口号993
				 }else{
					 imapPortEt.setText("143");//非SSL的端口号143
				 }
			}
		});
		smtpSetSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					smtpPortEtEt.setText("465");//SSL的端口号465
				}else{
					smtpPortEtEt.setText("25");//非SSL的端口号25
				}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_update_corpname, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
	@Override
	public void onEventMainThread(IEventType iEventType) {

	}
	private boolean isInfoCompleted(){
		// TextUtils.isEmpty is true for null or zero-length text, so a field holding only spaces
		// still counts as filled; the SSL switches are not checked.
		return !(TextUtils.isEmpty(imapServerEt.getText().toString()) || TextUtils.isEmpty(userNameEt.getText().toString()) || TextUtils.isEmpty(passwordEt.getText().toString()) || TextUtils.isEmpty(imapPortEt.getText().toString())
				|| TextUtils.isEmpty(smtpServerEt.getText().toString()) || TextUtils.isEmpty(smtpPortEtEt.getText().toString()));
	}
}
