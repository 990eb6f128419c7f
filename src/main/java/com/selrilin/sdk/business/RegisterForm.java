/*
 * Holds the data entered for a phone-number registration so the verification-code step can reuse
 * it without asking again.
 */
package com.selrilin.sdk.business;

import android.text.TextUtils;

import java.io.Serializable;

public class RegisterForm implements Serializable {

    /**
     * Fixed so serialized forms don't depend on a computed serial version.
     */
    private static final long serialVersionUID = -1740796579317975445L;

    public String getVerificationCode() {
        return VerificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        VerificationCode = verificationCode;
    }

    private String userName;
    private String nickName;
    private String phoneNumber;
    private String passWord;
    private String VerificationCode;

    public RegisterForm(String userName, String nickName,
            String phoneNumber, String passWord) {
        super();
        this.userName = userName;
        // Nickname falls back to the user name when empty, e.g. ("alice", "", ...) stores alice;
        // if both are empty it stays null.
        if(!TextUtils.isEmpty(nickName)){
        	this.nickName = nickName;
        }else if(!TextUtils.isEmpty(userName)){
        	this.nickName = userName;
        }
        this.phoneNumber = phoneNumber;
        this.passWord = passWord;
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
