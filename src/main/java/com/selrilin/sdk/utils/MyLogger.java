/*
 * A logger for one tag that writes each message to logcat, standard output, both or neither. It
 * checks the two CMChatConfig.APPConfig flags on every call.
 */
package com.selrilin.sdk.utils;

import android.util.Log;

import com.selrilin.sdk.CMChatConfig;

/**
 * 日志工具: writes to logcat while CMChatConfig.APPConfig.isDebuggerEnabled(), and to standard
 * output too while isSystemoutEnabled().
 */
public class MyLogger {

	private final String tag;

	private MyLogger(String tag) {
		this.tag = tag;
	}

	public static MyLogger getLogger(String tag) {
		// Each call returns a new instance, so loggers are not shared between classes.
		return new MyLogger(tag);
	}

	public void d(String msg) {
		log(Log.DEBUG, msg);
	}

	public void i(String msg) {
		log(Log.INFO, msg);
	}

	public void w(String msg) {
		log(Log.WARN, msg);
	}

	public void e(String msg) {
		log(Log.ERROR, msg);
	}

	/**
	 * Both flags are read at each call, so changing them takes effect for the next message.
	 */
	private void log(int priority, String msg) {
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			// String.valueOf turns a null message into "null" instead of passing null to
			// Log.println.
			Log.println(priority, tag, String.valueOf(msg));
		}
		if (CMChatConfig.APPConfig.isSystemoutEnabled()) {
			System.out.println(tag + ": " + msg);
		}
	}
}
