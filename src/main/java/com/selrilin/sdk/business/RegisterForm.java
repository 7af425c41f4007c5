/*
 * Holds the registration details between the phone-number account request and the
 * verification-code step; Register builds it once that request succeeds and reads the fields back
 * to submit the code.
 */
package com.selrilin.sdk.business;

import android.text.TextUtils;

import java.io.Serializable;

public class RegisterForm implements Serializable{
	
	private static final long serialVersionUID = -1740796579317975445L;
	private String userName;  //用户名   
	private String nickName;  //昵称
    private String phoneNumber;  //手机号   
    private String passWord;  //密码
   
    /**
     * The constructor does not set this; it stays null until setVerificationCode is called.
     */
    private String VerificationCode;   //验证码  
    
    /**
	 * @param userName  用户名
	 * @param nickName  用户呢称
	 * @param phoneNumber  手机号
	 * @param passWord  密码
	 */
	public RegisterForm(String userName, String nickName, String phoneNumber,
			String passWord) {
		this.userName = userName;
		// An empty nickname falls back to the user name, so ("user1", "", ...) stores "user1" as
		// the nickname; if both are empty, the nickname stays null.
		if (!TextUtils.isEmpty(nickName)) {
			this.nickName = new String(nickName);
		}else if(!TextUtils.isEmpty(userName)){
			this.nickName = new String(userName);
		}
		this.phoneNumber = phoneNumber;
		this.passWord = passWord;
	}

	public String getVerificationCode() {
		return VerificationCode;
	}

	public void setVerificationCode(String verificationCode) {
		VerificationCode = verificationCode;
	}

	public String getUserName() {
		return userName;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPassWord() {
		return passWord;
	}
    
    
}
