/*
 * String key constants for a user's name, nickname, phone number, password and repeated password.
 */
package com.selrilin.sdk.constants;

public class CMSdkContants {

	public static final String CM_USER_NAME = "userName";

	public static final String CM_NICK_NAME = "nickName";

	public static final String CM_PHONE = "phone";

	public static final String CM_PASSWORD = "passWord";

	public static final String CM_CONFIRM_PASSWORD = "confirmPassWord";

}
