package com.selrilin.sdk.utils;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求基类: a subclass builds mHttpRequest in doInBackground and returns execute(...), whose
 * result reaches onPostExecute.
 */
public abstract class HttpBaseTask extends AsyncTask<String, Integer, String> {

	private static final MyLogger sLogger = MyLogger.getLogger("HttpBaseTask");

	protected String mTaskName = getClass().getSimpleName();

	protected HttpRequestBase mHttpRequest;

	/**
	 * The HTTP status of the answer, or -1 while none came.
	 */
	protected int mResponseCode = -1;

	/**
	 * Runs mHttpRequest on the shared client. The answer's body goes through onHandleResponse when
	 * the status is 200, or for any status when handleAnyStatus; otherwise, and on a network
	 * error, the result is null.
	 */
	protected String execute(boolean handleAnyStatus) {
		try {
			HttpResponse response = HotPotHttpClient.getHttpClient().execute(mHttpRequest);
			mResponseCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			if (mResponseCode == 200 || handleAnyStatus) {
				return onHandleResponse(entity);
			}
			EntityUtils.consume(entity);
		} catch (IOException e) {
			sLogger.e(mTaskName + " failed: " + e);
			mHttpRequest.abort();
		}
		return null;
	}

	/**
	 * The body as UTF-8 text, or null when it cannot be read.
	 */
	protected String onHandleResponse(HttpEntity entity) {
		try {
			return EntityUtils.toString(entity, HTTP.UTF_8);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int getResponseCode() {
		return mResponseCode;
	}
}
