package com.selrilin.sdk.entity;

/**
 * 登录状态: none, logging in, logged in, and standby (the connection dropped while logged in).
 */
public enum EnumLoginStatus {
	STATE_NONE, STATE_LOGINING, STATE_LOGINED, STATE_STANDBY
}
