package com.selrilin.sdk.utils;

import org.apache.http.client.methods.HttpGet;

/**
 * Get网络请求: params[0] is the URL; the body, whatever the status, comes back as UTF-8 text.
 */
public class HttpGetTask extends HttpBaseTask {

	private static final MyLogger sLogger = MyLogger.getLogger("HttpGetTask");

	@Override
	protected String doInBackground(String... params) {
		sLogger.d("HttpTask<GET>: " + mTaskName + " " + params[0]);
		mHttpRequest = new HttpGet(params[0]);
		return execute(true);
	}
}
