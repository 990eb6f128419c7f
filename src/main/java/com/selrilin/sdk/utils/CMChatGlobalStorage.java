/*
 * Process-wide store for the login name, password and login status, reached through a lazily
 * created singleton. It also holds static directory path strings that this class never assigns, so
 * they stay null until assigned. destory resets the fields and drops the instance.
 */
package com.selrilin.sdk.utils;

import com.selrilin.sdk.entity.EnumLoginStatus;

public class CMChatGlobalStorage {

    /**
     *  日志文件夹名字
     */

    public static String MTC_LOG_PATH ;

    public static String MTC_CRASH_LOG_PATH ;

    /**
     * 文件保存目录名称
     */
    public static String MTC_PROFILE_PATH ;

    public static String MTC_DATA_PATH;

    public static String MTC_DATA_EMAIL_PATH ;


    /**
     * 下载到SD卡中的位置
     */
    public static String MTC_DOWNLOAD_PATH;

    public static String MTC_DOWNLOAD_APP_UPDATE_PATH ;

    public static String MTC_DOWNLOAD_THUMBNAIL_SMALL_PATH;

    public static String MTC_DOWNLOAD_THUMBNAIL_MIDDLE_PATH;


    /**
     * 用户名
     */
    private String mLoginUserName = "";
    /**
     * 用户密码
     */
    private String mLoginPassWord = "";
    /**
     * 登录状态
     */
    private EnumLoginStatus mLoginStatus = EnumLoginStatus.STATE_NONE;


    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private volatile static CMChatGlobalStorage mGlobalInstance = null;

    private CMChatGlobalStorage() {
        super();
    }

    public static CMChatGlobalStorage getInstance() {
        if (mGlobalInstance == null) {
            synchronized (CMChatGlobalStorage.class) {
                if (mGlobalInstance == null) {
                    mGlobalInstance = new CMChatGlobalStorage();
                }
            }
        }
        return mGlobalInstance;
    }

    public String getLoginUserName() {
        return mLoginUserName;
    }

    public void setLoginUserName(String mLoginUserName) {
        this.mLoginUserName = mLoginUserName;
    }

    public String getLoginPassWord() {
        return mLoginPassWord;
    }

    public void setLoginPassWord(String mLoginPassWord) {
        this.mLoginPassWord = mLoginPassWord;
    }

    public void setLoginStatus(EnumLoginStatus status) {
        mLoginStatus = status;
    }

    public EnumLoginStatus getLoginStatus() {
        return mLoginStatus;
    }

    public void destory() {
        mLoginPassWord = "";
        mLoginUserName = "";
        mLoginStatus = EnumLoginStatus.STATE_NONE;
        // Clearing the reference makes the next getInstance build a new object; code still holding
        // the old one keeps seeing the reset values.
        mGlobalInstance = null;
    }

}
