/*
 * Registers accounts on an XMPP server through a shared instance from getInstance, in two flows: a
 * plain flow (createAccount) and a phone flow (getConfigurationForm, then createAccountWithCode).
 * Each public entry validates input and reports the first problem straight to the caller's
 * listener. setServerConfig then fetches server config or a port when needed, and a worker thread
 * connects through connectXMPPServer and calls the Smack AccountManager. Worker threads report
 * back by posting codes to mHandler, which runs the stored listener on the main thread. The phone
 * flow keeps a RegisterForm in form between its two calls, so createAccountWithCode depends on an
 * earlier successful getConfigurationForm.
 */
package com.selrilin.sdk.business;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.CMChatConfig.ServerConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener.OnCMListener;
import com.selrilin.sdk.utils.CMChatListener.OnPortListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;
import com.selrilin.sdk.utils.asyncTask.GetPortTask;
import com.selrilin.sdk.utils.asyncTask.GetServerConfigTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Description:注册功能<br>
 */
public class Register {
	public static final MyLogger sLogger = MyLogger.getLogger("Register");

    /**
     * Shared instance; destory clears it so the next getInstance builds a fresh one with no
     * listeners or saved form.
     */
    private static Register mRegister = null;
    
	/**
	 * Set by connectXMPPServer to the connection XMPPConnectionManager hands out, then read by the
	 * worker threads to build the AccountManager.
	 */
	private XMPPConnection connection = null;

    /**
     * Listener for the plain and phone-number registration steps; it receives REGISTER_SUCCESS and
     * REGISTER_FAILED and is replaced by each createAccount or getConfigurationForm call that
     * passes validation.
     */
    private OnCMListener mRegisterListener = null;

    /**
     * Listener for the verification-code step only, set by createAccountWithCode; it receives
     * REGISTER_CODE_SUCCESS and REGISTER_CODE_FAILED.
     */
    private OnCMListener mListener = null;
    
    /**
     * Details saved after the phone-flow account request succeeds; createAccountWithCode refuses
     * to run while this is null and reads every value it submits from here.
     */
    private RegisterForm form;

    /**
     * Message codes for mHandler: the plain pair is delivered to mRegisterListener, the CODE pair
     * to mListener.
     */
    private final static int REGISTER_FAILED = 33;
    private final static int REGISTER_SUCCESS = 34;
    private final static int REGISTER_CODE_SUCCESS = 35;
    private final static int REGISTER_CODE_FAILED = 36;

    /**
     * Bound to the main looper, so every callback posted from a worker thread runs on the UI
     * thread. The field is built during construction, so CMIMHelper's account manager must already
     * have an application context when getInstance first runs.
     */
    private Handler mHandler = new Handler(CMIMHelper.getCmAccountManager()
            .getApplicationContext().getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REGISTER_SUCCESS:
                    if (mRegisterListener != null) {
                        mRegisterListener.onSuccess();
                    }
                    break;

                case REGISTER_CODE_SUCCESS:
                    if (mListener != null) {
                        mListener.onSuccess();
                    }
                    break;

                case REGISTER_CODE_FAILED:
                    if (mListener != null) {
                        // A failure with no text (an empty message after a failed connect, or an
                        // exception without a message) falls back to the generic network-failure
                        // text.
                        if (msg.obj == null || msg.obj.toString().length() <= 0) {
                            mListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
                        } else {
                            mListener.onFailed(msg.obj.toString());
                        }
                    }
                    break;

                // Same empty-text fallback as the code branch, but reported to mRegisterListener.
                case REGISTER_FAILED:
                    if (mRegisterListener != null) {
                        if (msg.obj == null || msg.obj.toString().length() <= 0) {
                            mRegisterListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
                        } else {
                            mRegisterListener.onFailed(msg.obj.toString());
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private Register() {
        
    }

    /**
     * Creates the instance lazily under a class lock, so concurrent first calls still share one
     * object.
     */
    public static Register getInstance() {
        synchronized (Register.class) {
            if (mRegister == null) {
                mRegister = new Register();
            }
        }
        return mRegister;
    }
    
    /**
     * The five-argument checkRegisterData validates without a phone number and has already told
     * the listener on failure, so nothing else runs. The offline check calls the listener directly
     * on the caller's thread; later results arrive through mHandler.
     */
    public void createAccount(final String userName, final String nickName,final String passWord,final String confirmPassWord,final OnCMListener registerListener) {    	
    	if(checkRegisterData(userName, nickName, passWord,confirmPassWord, registerListener)){
    		 mRegisterListener = registerListener;

    	        if (! (NetworkUtil.isNetworkConnected(CMIMHelper.getCmAccountManager()
    	                .getApplicationContext()))) {
    	        	mRegisterListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
    	            return;
    	        }
    	        // 获取服务器配置
    	        setServerConfig(userName, nickName, null , confirmPassWord, registerListener);
    	}
    }
    
    /**
     * 注册xmpp帐号
     * 
     * @param userName
     * @param passWord
     * @param registerListener
     */
    private void doCreateAccount(final String userName, final String nickName,final String passWord,final OnCMListener registerListener) {
        // Runs off the calling thread because connecting and creating the account block on the
        // network. The account carries the display name under "name" and the app key under
        // "appid"; registerException turns any exception from createAccount into a user message.
        new Thread() {
            public void run() {
            	boolean bConnect = connectXMPPServer();
                if (bConnect) {
                    Map<String, String> accountMap = new HashMap<String, String>();
                    AccountManager amgr = AccountManager.getInstance(connection);
                    accountMap.put("name", nickName);
                    accountMap.put("appid", CMChatConfig.appKey);
                    try {
                        amgr.createAccount(userName, passWord, accountMap);// 注册帐号
                        Message msg = mHandler.obtainMessage(REGISTER_SUCCESS);
                        msg.sendToTarget();
                    } catch (Exception e) {
                        registerException(e, REGISTER_FAILED);
                    }
                } else {
                    // An empty message leaves obj null, so the handler shows the generic
                    // network-failure text.
                    mHandler.sendEmptyMessage(REGISTER_FAILED);
                    sLogger.d("###########################createAccount时服务器连接失败#################################################");
                }
            }
        }.start();
    }
    
    /**
     * 动态变更服务器配置
     */
    private void setServerConfig(final String userName, final String nickName, final String phoneNumber, final String passWord, final OnCMListener registerListener ){
		// sdk从指定地址获取配置信息, 服务器地址
		if(SdkUtils.isAppkeyEnvironmentNeedChange()){
    		// In every branch a non-null phoneNumber selects the phone flow
    		// (doGetConfigurationForm) and null selects the plain flow. When the app-key
    		// environment needs changing, configuration is fetched first and the chosen step runs
    		// only from onSuccess. A failure goes to mRegisterListener, which the public entry has
    		// just set.
    		GetServerConfigTask getTask = new GetServerConfigTask(new OnCMListener() {			
    			@Override
    			public void onSuccess() {								
    				if(phoneNumber != null){ // 验证码注册, 需要先获取验证码
    					doGetConfigurationForm(userName, nickName, phoneNumber, passWord, registerListener);
    				} else{
    					doCreateAccount(userName, nickName, passWord, registerListener);
    				}						
    			}
    			
    			@Override
    			public void onFailed(String errorMsg) {				
    				mRegisterListener.onFailed(errorMsg);					
    			}
    		});
    		getTask.execute(CMChatConfig.ServerConfig.getServerConfigAddress());
    	}else{
    		// 获取本地端口 
    		int port = SDKSharedPreferences.getPort(-1);
    		// -1 is the default meaning no port was saved; any other stored value lets the account
    		// step start at once without a lookup.
    		if(port != -1){
    			if(phoneNumber != null){ // 验证码注册, 需要先获取验证码
    				doGetConfigurationForm(userName, nickName, phoneNumber, passWord, registerListener);
    			} else{
    				doCreateAccount(userName, nickName, passWord, registerListener);
    			}					
    		}else{ // 本地没有存储端口号 获取端口号
    			// sdk从指定地址获取配置信息(其中包含端口号的信息,根据端口号and域名创建连接)
    			getPort(userName, nickName, phoneNumber, passWord, registerListener);
    		}
    	}
    }
    
    /**
     * 获取端口号
     */
    private void getPort(final String userName, final String nickName, final String phoneNumber, final String passWord,final OnCMListener registerListener){
    	// Looks up the port, then continues with the same branch on phoneNumber. onResult does not
    	// read the port it receives and continues the same way for any value; this code handles
    	// only onResult.
    	GetPortTask getTask = new GetPortTask(new OnPortListener() {				
			@Override
			public void onResult(int port) {
				if(phoneNumber != null){ // 验证码注册, 需要先获取验证码
					doGetConfigurationForm(userName, nickName, phoneNumber, passWord, registerListener);

				} else{
					doCreateAccount(userName, nickName, passWord, registerListener);
				}					
			}
        });
        getTask.execute(CMChatConfig.ServerConfig.getPortAdapterAddress());
    }

    /**
     * 获取验证码表单
     * @param userName 用户名
     * @param nickName 昵称
     * @param phoneNumber 手机号码
     * @param passWord 密码
     * @param confirmPassWord 确认密码
     * @param registerListener 注册回调
     */
    public void getConfigurationForm(final String userName, final String nickName,final String phoneNumber,
			final String passWord ,final String confirmPassWord, final OnCMListener registerListener) {
		// First phone-flow step: the six-argument check also validates the phone number. It then
		// proceeds like createAccount, carrying the phone number so setServerConfig routes to
		// doGetConfigurationForm.
		if(checkRegisterData(userName, nickName, phoneNumber,passWord, confirmPassWord, registerListener)){
    		 mRegisterListener = registerListener;

    	        if (! (NetworkUtil.isNetworkConnected(CMIMHelper.getCmAccountManager()
    	                .getApplicationContext()))) {
    	        	mRegisterListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
    	            return;
    	        }
    	        // 获取服务器配置
    	    	setServerConfig(userName, nickName, phoneNumber , confirmPassWord, registerListener);
    	}		
	}
    
    /**
     * Creates the account with a "phone" attribute as well as "name" and "appid". Failures follow
     * the same REGISTER_FAILED path as doCreateAccount.
     */
    public void doGetConfigurationForm(final String userName, final String nickName,final String phoneNumber,
    		final String passWord,  final OnCMListener registerListener) {
        new Thread() {
            public void run() {
            	boolean bConnect = connectXMPPServer();
                if (bConnect) {
                    Map<String, String> accountMap = new HashMap<String, String>();
                    AccountManager amgr = AccountManager.getInstance(connection);
                    accountMap.put("name", nickName);
                    accountMap.put("phone", phoneNumber);
                    accountMap.put("appid", CMChatConfig.appKey);
                    try {
                        amgr.createAccount(userName, passWord, accountMap);// 注册帐号
                        Message msg = mHandler.obtainMessage(REGISTER_SUCCESS);
                        // 获取验证码表单信息
                        form = new RegisterForm(userName, nickName, phoneNumber, passWord);
                        // Sent only after form is assigned, so createAccountWithCode called from
                        // the onSuccess callback finds the saved details.
                        msg.sendToTarget();
                    } catch (Exception e) {
                        registerException(e, REGISTER_FAILED);
                    }
                } else {
                    mHandler.sendEmptyMessage(REGISTER_FAILED);
                    sLogger.d("###########################createAccount时服务器连接失败#################################################");
                }
            }
        }.start();
    }
    
    /**
     * 验证码校验
     * @param VerificationCode 验证码
     * @param mListener 
     */
    public void createAccountWithCode(String VerificationCode, OnCMListener mListener){

    	// Checks run in order and stop at the first failure: no saved form, then a code that
    	// SdkUtils.checkVerificationCode rejects. These failures go straight to the given
    	// listener; only a passing call replaces the stored mListener.
    	if(form == null){
    		mListener.onFailed("请先获取验证码");
    	}else if(!SdkUtils.checkVerificationCode(VerificationCode)){
    		mListener.onFailed("验证码为4位的数字，请重新输入");
    	}else{
    		this.mListener = mListener;
    		// Uses the details saved by the phone-flow step rather than fresh input, so the code
    		// is submitted for the same user name, password and phone.
    		doXMPPRegisterWithVerificationCode(this.form.getUserName(), this.form.getNickName(), this.form.getPhoneNumber(), this.form.getPassWord(), VerificationCode);
    	}	
    }
    
    /**
     * 校验 用户输入信息
     */
    public void doRegisterDataValidation(final String userName, final String nickName,
    		final String phone, final String passWord,final String confirmPassWord,  final OnCMListener registerListener){   	

		// Validation only: reports the first problem or calls onSuccess, without changing stored
		// listeners or touching the network.
		if(checkRegisterData(userName, nickName, phone, passWord, confirmPassWord, registerListener)){
			registerListener.onSuccess();
		}
    }
    
	/**
	 * 判空校验
	 * 手机号格式校验
	 * 用户名昵称密码合法性校验
	 * @param userName
	 * @param nickName
	 * @param phone
	 * @param passWord
	 * @param confirmPassWord
	 * @param registerListener
	 * @return
	 */
    private boolean checkRegisterData(String userName, String nickName,
			String phone, String passWord, String confirmPassWord,
			OnCMListener registerListener) {
		// Returns false without any callback when registerListener is null. Otherwise checks run
		// in order and report only the first failure: user name and password through
		// verifyRegisterData, nickname, phone number, then that both passwords match. passWord
		// cannot be null at equals, because verifyRegisterData already rejected an empty password.
		boolean bCheck = false;
		if(registerListener != null){
			StringBuffer errorBuffer = new StringBuffer("");
			if(!verifyRegisterData(userName,passWord, errorBuffer)){
				registerListener.onFailed(errorBuffer.toString());	
			}else if(!SdkUtils.checkNickName(nickName)){				
				registerListener.onFailed("昵称不合法，请重新输入");	
			}else if(!SdkUtils.isMobileNO(phone)){
				registerListener.onFailed("手机号输入不合法, 请重新输入");					
			}else if(!passWord.equals(confirmPassWord)){		
				registerListener.onFailed("两次输入的密码不一致，请重新输入");		
			}else{
				bCheck = true;
			}
		}
		return bCheck;
	}


    /** 无手机号码的校验 */
	private boolean checkRegisterData(String userName, String nickName,
			String passWord, String confirmPassWord,
			OnCMListener registerListener) {
		// Same rules and order as the phone variant, without the phone check. For example, a valid
		// name and password with a different confirmPassWord reaches the last branch and reports
		// the mismatch.
		boolean bCheck = false;
		if(registerListener != null){
			StringBuffer errorBuffer = new StringBuffer("");
			if(!verifyRegisterData(userName,passWord, errorBuffer)){
				registerListener.onFailed(errorBuffer.toString());	
			}else if(!SdkUtils.checkNickName(nickName)){				
				registerListener.onFailed("昵称不合法，请重新输入");	
			}else if(!passWord.equals(confirmPassWord)){		
				registerListener.onFailed("两次输入的密码不一致，请重新输入");		
			}else{
				bCheck = true;
			}
		}
		return bCheck;
	}

	/**
	 * Last phone-flow step, on a worker thread: submits the code with the account details through
	 * createAccountWithVerificationCode. The "name" attribute is left out when nickName is null.
	 * Results use the CODE message codes, so they reach mListener rather than mRegisterListener.
	 */
	private void doXMPPRegisterWithVerificationCode(final String userName, final String nickName,final String phone,final String passWord,final String VerificationCode) {
        new Thread() {
            public void run() {
            	boolean bConnect = connectXMPPServer();
                if (bConnect) {
                    Map<String, String> accountMap = new HashMap<String, String>();
                    AccountManager amgr = AccountManager.getInstance(connection);
                    if (nickName != null) {
                        accountMap.put("name", nickName);
                    }
                    accountMap.put("phone", phone);
                    accountMap.put("appid", CMChatConfig.appKey);
                    try {
                    	amgr.createAccountWithVerificationCode(userName, passWord, VerificationCode, accountMap);
                        mHandler.sendEmptyMessage(REGISTER_CODE_SUCCESS);
                    } catch (Exception e) {
                        registerException(e, REGISTER_CODE_FAILED);
                    }
                } else {
                    mHandler.sendEmptyMessage(REGISTER_CODE_FAILED);
                    sLogger.d("###########################createAccount时服务器连接失败#################################################");
                }
            }
        }.start();
    }

    /**
     * 连接服务器。 登录或注册时，都需要调用该方法来拿到XMPPConnection对象
     * 
     * @return
     */
    public synchronized boolean connectXMPPServer() {
        // Synchronized so concurrent worker threads do not both initialise or connect. A connected
        // connection is reused as is, and a disconnected one is reconnected. With no connection,
        // the manager is first initialised from ServerConfig's host and port.
        try {
        	
        	connection = XMPPConnectionManager.getInstance().getConnection();
            if (connection != null) {
                if(connection.isConnected())
                    return true;
            }else{
            	XMPPConnectionManager.getInstance().init(ServerConfig.getIM_HOST(), ServerConfig.getImPort());
                connection = XMPPConnectionManager.getInstance().getConnection();
            }
            
            sLogger.d("start  connect XMPPServer");
            connection.connect();
            sLogger.d("connect success ");
            sLogger.d(" serviceName: " + connection.getServiceName());
            // Records the service name for other code and derives the conference service by
            // prefixing "group."; for example, service name "im" gives "group.im".
            ServerConfig.xmppServiceName = connection.getServiceName();
            ServerConfig.xmppConferenceServiceName = "group."
                    + ServerConfig.xmppServiceName;
            return true;
        } catch (IOException e) {
            sLogger.d("xmpp connect failue ，IOException");
            dealException(e);
        } catch (XMPPException e) {
            sLogger.d("xmpp connect failue ，XMPPException");
            dealException(e);
        } catch (SmackException.ConnectionException e) {
        	sLogger.e("xmpp connect failue ，ConnectionException");
        	dealException(e);
        	SDKSharedPreferences.removeServiceConfig();
        } catch (SmackException e) {
        	sLogger.d("xmpp connect failue ，SmackException");
        	dealException(e);
        	SDKSharedPreferences.removeServiceConfig();
        }

        // Reached only after an exception; callers treat false as a failed connection and send a
        // failure code with no text.
        return false;
    }

    /**
     * Chooses the user text by the first code found in the exception message, checked in the order
     * 1002, 1003, 1004, 1005; any other text gives the generic registration-failed message. For
     * example, a message containing "1004" yields the phone-already-registered text. A null
     * message leaves obj empty, so the handler substitutes the network-failure text. The what
     * argument decides which listener the handler notifies.
     */
    private void registerException(final Exception exception,final int what){
        if(exception !=null){
            exception.printStackTrace();
            String errorMsg = exception.getMessage();
            Message msg = new Message();
            msg.what = what;
            msg.obj = "";
            
            if(errorMsg != null){
                if(errorMsg.indexOf("1002") != -1){
                    msg.obj = "验证码不正确，请重新输入！";
                }
                else if(errorMsg.indexOf("1003") != -1){
                    msg.obj = "该用户名无效！";
                }
                else if(errorMsg.indexOf("1004") != -1){
                    msg.obj = "该手机号已被注册！";
                }
                else if(errorMsg.indexOf("1005") != -1){
                    msg.obj = "该用户已存在！";
                }
                else{
                    msg.obj = "用户注册失败！";
                }
            }
            
            mHandler.sendMessage(msg);
            exception.printStackTrace();
        }

        // Also runs when exception is null; in that case no message is posted and no listener
        // hears of the failure.
        sLogger.d("createAccount()方法失败 ");
    }

    private void dealException(Exception e) {
        if (e != null) {
        	e.printStackTrace();
            sLogger
                    .d("Before  Register,ConnectionServer Error "+" Exception  Message:" + e.getMessage());
        }
    }
    /**
     * On failure, appends exactly one reason to errorBuffer. Checks run in order: empty user name,
     * user-name rules, empty password, password rules. Returns true only when all of them pass.
     */
    private boolean verifyRegisterData(String userName, String pwd,StringBuffer errorBuffer){
    	boolean bCheck = false;
		
    	if (userName == null || userName.length() == 0) {
    		errorBuffer.append("用户名不能为空！");
		}else if(!SdkUtils.checkUserName(userName)){
			errorBuffer.append("用户名不合法，请重新输入");
		}		
    	else if (TextUtils.isEmpty(pwd)) {
    		errorBuffer.append("密码不能为空！");
		}else if(!SdkUtils.checkPassWord(pwd)){
			errorBuffer.append("密码不合法，请重新输入");
		}else{
			bCheck = true;
		}
    	return bCheck;
    }
    
    /**
     * Drops the shared reference only; worker threads already started keep the old instance and
     * still post to its handler.
     */
    public void destory(){
        mRegister = null;
    }
}
