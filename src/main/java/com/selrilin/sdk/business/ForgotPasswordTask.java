/*
 * Reads the JSON reply of the forgot-password GET request and reports the outcome to one listener.
 * A "msg" of "success" calls onSuccess; any other value reads "errcode" and maps the known codes
 * to user-facing messages, with a generic failure for unknown codes.
 */
package com.selrilin.sdk.business;

import android.text.TextUtils;

import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.HttpGetTask;
import com.selrilin.sdk.utils.MyLogger;

import org.json.JSONObject;

/**
 * HTTP GET 获取找回密码服务
 *
 */
public class ForgotPasswordTask extends HttpGetTask{
	private static final MyLogger sLogger = MyLogger.getLogger("ForgotPasswordTask");

	private CMChatListener.OnCMListener mListener = null;


	private static final String ERROR_MSG_USERNAME_EMPTY = "找回密码失败，用户名不能为空";
	private static final String ERROR_MSG_USER_NOTEXIST = "用户名未注册";
	private static final String ERROR_MSG_PHONE_EMPTY = "该账户未绑定手机号，无法使用找回密码功能";
	private static final String ERROR_MSG_APPKEY_NOT_REGISTERED = "找回密码失败，APPKEY未注册";
	private static final String ERROR_MSG_DEFAULT = "找回密码失败";

	public ForgotPasswordTask(CMChatListener.OnCMListener forgotPasswordListener) {
		mListener = forgotPasswordListener;
	}

	@Override
	protected void onPostExecute(String result) {
		sLogger.d("返回数据:" + result);

		try {
			// A null or empty body is reported as a network failure.
			if (!TextUtils.isEmpty(result)) {
				JSONObject jObject = new JSONObject(result);
				String msg = jObject.getString("msg");
				if ("success".equals(msg)) {// 成功
					sLogger.d("查询成功");

					if (mListener != null)
						mListener.onSuccess();
					 
				} else { // 失败
					// getString throws when the key is missing, which lands in the catch below as
					// a parse error.
					String errcode = jObject.getString("errcode");
					// Codes that match no branch keep this generic message; for example, "20008"
					// becomes the not-registered message, while "99999" stays generic.
					String error = ERROR_MSG_DEFAULT;
					if ("20001".equals(errcode)) {
						error = ERROR_MSG_USERNAME_EMPTY;
					} else if ("20008".equals(errcode)) {
						error = ERROR_MSG_USER_NOTEXIST;
					} else if ("20012".equals(errcode)) {
						error = ERROR_MSG_PHONE_EMPTY;
					} else if ("10004".equals(errcode)) {
						error = ERROR_MSG_APPKEY_NOT_REGISTERED;
					}
					
					if (mListener != null) {
						sLogger.d(error);
						mListener.onFailed(error);
					}
				}
			} else {
				if (mListener != null)
					mListener.onFailed("找回密码失败, 请检查网络设置，或者稍后重试");
			}
		
		} catch (Exception e) {
			// Any parse exception, including malformed JSON, becomes the same generic parse-error
			// failure.
			e.printStackTrace();
			if (mListener != null)
				mListener.onFailed("解析数据出错");
		}
	}
}
