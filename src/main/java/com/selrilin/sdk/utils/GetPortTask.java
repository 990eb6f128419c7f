package com.selrilin.sdk.utils;

import com.selrilin.sdk.constants.SDKSharedPreferences;

import org.json.JSONObject;

/**
 * Asks the adapter server (CMChatConfig.ServerConfig.getPortAdapterAddress()) for the IM port of
 * the app key, which it answers as {"port": 5222}, and stores it. The listener gets the port, or -1
 * when none came.
 */
public class GetPortTask extends HttpGetTask {

	private static final MyLogger sLogger = MyLogger.getLogger("GetPortTask");

	private final CMChatListener.OnPortListener mListener;

	public GetPortTask(CMChatListener.OnPortListener listener) {
		mListener = listener;
	}

	@Override
	protected void onPostExecute(String result) {
		int port = -1;
		try {
			port = new JSONObject(result).getInt("port");
			SDKSharedPreferences.putPort(port);
		} catch (Exception e) {
			sLogger.e("no port in: " + result);
		}
		if (mListener != null) {
			mListener.onResult(port);
		}
	}
}
