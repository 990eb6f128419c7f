package com.selrilin.sdk.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client the SDK's tasks share, created on first use; closeHttpConnection shuts it down
 * and the next use creates a new one.
 */
public class HotPotHttpClient {

	private static final int TIMEOUT = 20 * 1000;

	private static HttpClient sHttpClient = null;

	public static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			HttpParams params = new BasicHttpParams();
			params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
			params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
			sHttpClient = new DefaultHttpClient(params);
		}
		return sHttpClient;
	}

	public static synchronized void closeHttpConnection() {
		if (sHttpClient != null) {
			sHttpClient.getConnectionManager().shutdown();
			sHttpClient = null;
		}
	}
}
