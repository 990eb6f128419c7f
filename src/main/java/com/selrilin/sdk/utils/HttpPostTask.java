/*
 * Collects form fields, headers, file paths and a JSON string, then in doInBackground builds a
 * POST to params[0], copies the headers onto it and returns whatever the inherited execute(false)
 * returns. Callers add their parts before the task runs, and doInBackground reads every list once.
 * Each body step calls setEntity on the same request, so the last one that applies wins: a
 * non-empty JSON string replaces a multipart body, which replaces a form body.
 */
package com.selrilin.sdk.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * Post网络请求
 * 
 * 
 */
public class HttpPostTask extends HttpBaseTask {

	private static final String TAG = HttpPostTask.class.getSimpleName();

	private static final MyLogger sLogger = MyLogger
			.getLogger(TAG);

	/**
	 * Form fields, sent URL-encoded as UTF-8; a name added twice is sent twice.
	 */
	private ArrayList<BasicNameValuePair> mNameValueArray = new ArrayList<BasicNameValuePair>();
	/**
	 * Copied onto the request in insertion order with addHeader, which adds rather than replaces,
	 * so a repeated name gives repeated headers.
	 */
	private ArrayList<BasicNameValuePair> mHeaderValueArray = new ArrayList<BasicNameValuePair>();
	/**
	 * Local paths for the multipart body; entries that are empty, start with "http" or name no
	 * existing file are skipped when the body is built.
	 */
	private ArrayList<String> mFileArray =new ArrayList<String>();
	/**
	 * When non-empty, sent as the raw body, overriding the form and multipart bodies.
	 */
	private String mJsonEntity=null;

	/**
	 * 请求参数列表
	 * 
	 * @param name
	 * @param value
	 */
	public void addNameValuePair(String name, String value) {
		mNameValueArray.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * 请求Head参数列表
	 * 
	 * @param name
	 * @param value
	 */
	public void addHeadValuePair(String name, String value) {
		mHeaderValueArray.add(new BasicNameValuePair(name, value));
	}

	/**
	 * 图片上传
	 * @param fileValue
	 */
	public void addFileValuePair(String fileValue){
		mFileArray.add(fileValue);
	}
	
	/**
	 * json数据放到entity里
	 * @param jsonEntity
	 */
	public void addJsonEntity(String jsonEntity){
		// Replaces any earlier JSON string; null or empty turns the JSON body off.
		mJsonEntity = jsonEntity;
	}
	
	@Override
	protected String doInBackground(String... params) {
		sLogger.d("HttpTask<POST>: " + mTaskName + " start!");

		// params[0] is the target URL; calling with no arguments throws
		// ArrayIndexOutOfBoundsException here.
		sLogger.d("HttpPostTask = " + params[0]);

		mHttpRequest = new HttpPost(params[0]);
		
		//添加Head参数
		Iterator<BasicNameValuePair> headIte = mHeaderValueArray.iterator();
		while(headIte.hasNext()){
			BasicNameValuePair cell = headIte.next();
			mHttpRequest.addHeader(cell.getName(), cell.getValue());
		}
		
		if (mNameValueArray.size() > 0) {
			// An encoding failure is only printed, leaving the request without a form body.
			try {
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						mNameValueArray, "UTF-8");
				((HttpPost) mHttpRequest).setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, "*****", null);
		// The multipart body is set whenever the list is non-empty, even if every path is skipped,
		// and then an empty multipart body replaces the form body.
		if (mFileArray.size() > 0) {
			for(int i=0; i<mFileArray.size(); i++){
				String filepath = mFileArray.get(i);
				if(!TextUtils.isEmpty(filepath) && !filepath.startsWith("http")){
					File file = new File(filepath);
					if (file!=null && file.exists()) {
						FileBody cbFile = new FileBody(file);
						// Every file goes under the same part name, so several files arrive as
						// repeated parts.
						multipartEntity.addPart("profileImageUrl", cbFile);
					}
				}
			}
			
			((HttpPost) mHttpRequest).setEntity(multipartEntity);
		}
		// UTF-8, as for the form pairs.
		if(!TextUtils.isEmpty(mJsonEntity)){
			try {
				((HttpPost) mHttpRequest).setEntity(new ByteArrayEntity(mJsonEntity.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		sLogger.d("request url:" + mHttpRequest.toString());
		
		return execute(false);
	}
	
	@Override
	public int getResponseCode(){
		return mResponseCode;
	}

}
