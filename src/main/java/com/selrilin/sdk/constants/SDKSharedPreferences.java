/*
 * Wraps one private SharedPreferences store named cm_preferences_sdk, opened once when the class
 * is first initialised, through the application context that CMIMHelper's account manager returns,
 * so that context must be ready before any method here is called. The port methods use the current
 * value of CMChatConfig.appKey as the key, so each app key keeps its own port. Every write uses
 * commit, which writes synchronously and returns whether the write succeeded.
 */
package com.selrilin.sdk.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.manager.CMIMHelper;

/**
 * SharedPreferences 工具，只能用来存储 key,value 的键值对
 *
 */
public class SDKSharedPreferences {
	public static final String CM_PREFERENCES = "cm_preferences_sdk";
	private static final SharedPreferences sp = CMIMHelper.getCmAccountManager().getApplicationContext().getSharedPreferences(CM_PREFERENCES,
			Context.MODE_PRIVATE);

	/**
	 * Returns value when no port has been stored yet for the current app key.
	 */
	public static int getPort(int value) {
		return sp.getInt(CMChatConfig.appKey, value);
	}

	public static boolean putPort(int value) {
		return sp.edit().putInt(CMChatConfig.appKey, value).commit();
	}

	public static boolean deletePort() {
		return sp.edit().remove(CMChatConfig.appKey).commit();
	}

	public static boolean putString(String key, String value) {
		return sp.edit().putString(key, value).commit();
	}

	public static String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return sp.getInt(key, defValue);
	}

	public static final String SERVICE_MESSAGE_ROUTER = "cmcc-im-service-mrs";
	public static final String SERVICE_MESSAGE_HISTORY = "cmcc-im-service-hms";
	public static final String SERVICE_FILE_SERVER = "cmcc-im-service-pafs";
	public static final String SERVICE_ADAPTER_SERVER = "cmcc-im-service-adapter";
	public static final String SERVICE_APPKEY = "cmcc-appkey";

	/**
	 * Removes four service keys, each in its own commit, so an earlier removal stays even if a
	 * later commit fails; the commit results are not returned.
	 */
	public static void removeServiceConfig() {
		sp.edit().remove(SERVICE_FILE_SERVER).commit();
		sp.edit().remove(SERVICE_MESSAGE_HISTORY).commit();
		sp.edit().remove(SERVICE_MESSAGE_ROUTER).commit();
		sp.edit().remove(SERVICE_APPKEY).commit();
	}
}
