/*
 * Builds the HTTP endpoint URLs and port the SDK uses to reach its IM, history, file and adapter
 * servers, and holds a few global logging switches. Host names are read lazily from
 * SDKSharedPreferences and cached in static fields of ServerConfig. Each URL builder calls a host
 * getter and appends a fixed path, adding appKey as a query value where the path takes one.
 * setAdapterHost writes through to both preferences and the cache, and clear drops all cached
 * hosts so the next getter call reads preferences again.
 */
package com.selrilin.sdk;

import com.selrilin.sdk.constants.SDKSharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CMChatConfig {
	/**
	 * Sent as the appkey query value by the adapter and forgot-password URLs, so it must be set
	 * before those URLs are built or the default text is sent.
	 */
	public static String appKey = "default_appKey";

	/**
	 * 服务器配置信息
	 *
	 */
	public static class ServerConfig {
		/**
		 * Fallback adapter host used when no adapter server has been stored;
		 * getForgotPasswordAddress also checks for it to switch to a fixed chat host.
		 */
		private static final String CUSTOM_PORT_HOST = "service.example";
		private static String im_host = null;
		private static String hms_host = null;
		private static String file_host = null;
		private static String adapterHost = null;
		public static String xmppServiceName = "";
		public static String xmppConferenceServiceName = "";

		/**
		 * Persists the host before updating the cache, so the value is still found in storage
		 * after clear empties the cache.
		 */
		public static void setAdapterHost(String adapterHostIp) {
			SDKSharedPreferences.putString(SDKSharedPreferences.SERVICE_ADAPTER_SERVER, adapterHostIp);
			adapterHost = adapterHostIp;
		}

		public static int getImPort() {
			// Returns 5222 when no port has been stored.
			return SDKSharedPreferences.getPort(5222);
		}

		public static String getIM_HOST() {
			// The cache itself is passed as the default, so a missing preference leaves im_host
			// null and the lookup repeats on every call until a value is saved.
			if (im_host == null) {
				im_host = SDKSharedPreferences.getString(SDKSharedPreferences.SERVICE_MESSAGE_ROUTER,im_host);
			}
			return im_host;
		}

		private static String getHMS_HOST() {
			if (hms_host == null) {
				// Same lazy caching as getIM_HOST, including the repeated lookup while nothing is
				// stored.
				hms_host = SDKSharedPreferences.getString(SDKSharedPreferences.SERVICE_MESSAGE_HISTORY, hms_host);
			}
			return hms_host;
		}

		private static String getFILE_HOST() {
			if (file_host == null) {
				file_host = SDKSharedPreferences.getString(SDKSharedPreferences.SERVICE_FILE_SERVER, file_host);
			}
			return file_host;
		}

		public static String getAdapterHost() {
			if (adapterHost == null) {
				// Unlike the other hosts, a missing preference falls back to CUSTOM_PORT_HOST
				// rather than staying null.
				adapterHost = SDKSharedPreferences.getString(SDKSharedPreferences.SERVICE_ADAPTER_SERVER, CUSTOM_PORT_HOST);
			}
			return adapterHost;
		}

		public static String getFileServerAddress(){
			StringBuilder sb = new StringBuilder();
			sb.append("http://" + getFILE_HOST());
			sb.append("/pafs/rest/uploadservices/uploadbynewimagetype?newimagetype=4");
			return sb.toString();
		}

		public static String getCommonFileServerAddress(){
			StringBuilder sb = new StringBuilder();
			sb.append("http://" + getFILE_HOST());
			sb.append("/pafs/rest/uploadservices/uploadfile?type=0");
			return sb.toString();
		}

		public static String getPortAdapterAddress() {
			StringBuilder sb = new StringBuilder();
			sb.append("http://" + getAdapterHost());
			// Only these two adapter hosts get an explicit port 8100; any other host uses the
			// default HTTP port.
			if (getAdapterHost().equals("203.0.113.50") || getAdapterHost().equals("203.0.113.32")) {
				sb.append(":8100");
			}
			sb.append("/imadapter/client/ofport?appkey=" + appKey);
			return sb.toString();
		}

		public static String getServerConfigAddress() {
			StringBuilder sb = new StringBuilder();
			sb.append("http://" + getAdapterHost());
			// Same port rule as getPortAdapterAddress; the two builders differ only in the final
			// path.
			if (getAdapterHost().equals("203.0.113.50") || getAdapterHost().equals("203.0.113.32")) {
				sb.append(":8100");
			}
			sb.append("/imadapter/client/params?appkey=" + appKey);
			return sb.toString();
		}

		public static String getHistoryServerAddress(int type) {
			StringBuilder sb = new StringBuilder();
			sb.append("http://" + getHMS_HOST());
			// 0 selects the one-to-one chat path and 1 the group path; any other value, including
			// negatives, selects the received-messages path.
			if (type == 0) {
				sb.append("/hms/manage/selectchat");
			} else if(type == 1) {
				sb.append("/hms/manage/selectgroup");
			} else {
				sb.append("/hms/manage/selectreceived");
			}
			return sb.toString();
		}

		/**
		 * 忘记密码接口的URL
		 * @param account 用户名
		 */
		public static String getForgotPasswordAddress(String account) {
			StringBuilder sb = new StringBuilder();
			// While the adapter host is still the built-in fallback, the request goes to a fixed
			// chat host instead; both branches use port 9090, so only the host differs.
			if (getAdapterHost().equals(CUSTOM_PORT_HOST)) {
				sb.append("http://chat.example")
				  .append(":9090");
			} else {
				sb.append("http://" + getAdapterHost())
				  .append(":9090");
			}

			// Only the account is URL-encoded; appKey is appended as is. For example, the user
			// name "a b" is sent as "a+b".
			sb.append("/plugins/openservice/userv2?action=getPassword&appkey=" + appKey + "&username=" + encodeQueryValue(account));
			return sb.toString();
		}

		private static String encodeQueryValue(String value) {
			// A null account is passed through instead of raising an error.
			if (value == null) {
				return null;
			}
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Every Java platform is required to support UTF-8, so this branch is not expected
				// to run; rethrowing unchecked keeps the signature free of checked exceptions.
				throw new IllegalStateException(e);
			}
		}

		public static void clear() {
			// Clearing all four caches makes each getter reread preferences on its next call; a
			// host set through setAdapterHost is found again because it was also persisted.
			im_host = null;
			hms_host = null;
			file_host = null;
			adapterHost = null;
		}
	}

	/**
	 * APP配置信息
	 *
	 */
	public static class APPConfig {
		public final static String EXTRA_STORAGE_ROOT_DIR = "/xmpp";

		public static boolean isDebuggerEnabled() {
			// The debug flag starts as true.
			return log_out;
		}

		public static void setDebuggerEnabled(boolean enabled) {
			APPConfig.log_out = enabled;
		}

		private static boolean log_out = true;
		/**
		 * Independent of log_out and starts disabled.
		 */
		private static boolean system_out = false;

		public static boolean isSystemoutEnabled() {
			return system_out;
		}

		public static void setSystemOutEnabled(boolean enabled) {
			APPConfig.system_out = enabled;
		}
	}
}
