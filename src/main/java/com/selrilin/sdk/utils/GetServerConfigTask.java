package com.selrilin.sdk.utils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.constants.SDKSharedPreferences;

import org.json.JSONObject;

/**
 * Asks the adapter server (CMChatConfig.ServerConfig.getServerConfigAddress()) for the hosts of the
 * IM, history and file services, answered as a JSON object keyed by their SDKSharedPreferences
 * names, and stores them with the app key they belong to.
 */
public class GetServerConfigTask extends HttpGetTask {

	private static final MyLogger sLogger = MyLogger.getLogger("GetServerConfigTask");

	private final CMChatListener.OnCMListener mListener;

	public GetServerConfigTask(CMChatListener.OnCMListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONObject config = new JSONObject(result);
			SDKSharedPreferences.putString(SDKSharedPreferences.SERVICE_MESSAGE_ROUTER, config.getString(SDKSharedPreferences.SERVICE_MESSAGE_ROUTER));
			SDKSharedPreferences.putString(SDKSharedPreferences.SERVICE_MESSAGE_HISTORY, config.getString(SDKSharedPreferences.SERVICE_MESSAGE_HISTORY));
			SDKSharedPreferences.putString(SDKSharedPreferences.SERVICE_FILE_SERVER, config.getString(SDKSharedPreferences.SERVICE_FILE_SERVER));
			SDKSharedPreferences.putString(SDKSharedPreferences.SERVICE_APPKEY, CMChatConfig.appKey);
		} catch (Exception e) {
			sLogger.e("no server config in: " + result);
			if (mListener != null) {
				mListener.onFailed("获取服务器配置失败，请检查你的网络或稍后重试");
			}
			return;
		}
		// Cached hosts are dropped so the ones just stored are read.
		CMChatConfig.ServerConfig.clear();
		if (mListener != null) {
			mListener.onSuccess();
		}
	}
}
