/*
 * Registers XMPP accounts through a lazily created singleton, either directly or with a phone
 * number followed by a verification-code step. Public entry points validate input and check the
 * network, then setServerConfig fetches the server config or port when needed. A worker thread
 * then connects through connectXMPPServer and calls Smack's AccountManager. Results return as
 * codes 33 to 36 on mHandler, which calls mRegisterListener for the first step or mListener for
 * the code step. getConfigurationForm must succeed before createAccountWithCode, because its
 * worker stores the RegisterForm that the code step reads.
 */
package com.selrilin.sdk.business;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener.OnCMListener;
import com.selrilin.sdk.utils.CMChatListener.OnPortListener;
import com.selrilin.sdk.utils.GetPortTask;
import com.selrilin.sdk.utils.GetServerConfigTask;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class Register {

	public final static MyLogger sLogger = MyLogger.getLogger("Register");
	private Register() {
	}

	/**
	 * Set by each connectXMPPServer call and read right afterwards by the worker thread that
	 * called it.
	 */
	private XMPPConnection connection = null;
	/**
	 * Receives results of createAccount and getConfigurationForm; each call replaces the previous
	 * one, so overlapping registrations report to the last caller.
	 */
	private OnCMListener mRegisterListener = null;
	/**
	 * Receives createAccountWithCode results only, kept apart so each step reports to its own
	 * caller.
	 */
	private OnCMListener mListener = null;
	private static Register mRegister = null;

	/**
	 * Message codes for mHandler; the FAILED codes may carry a user-facing text in msg.obj.
	 */
	private static final int REGISTER_FAILED = 33;
	private static final int REGISTER_SUCCESS = 34;
	private static final int REGISTER_CODE_SUCCESS = 35;
	private static final int REGISTER_CODE_FAILED = 36;

	/**
	 * Written by a successful doGetConfigurationForm and read by createAccountWithCode; null until
	 * then.
	 */
	private RegisterForm form;

	/**
	 * Locks on the class so two threads can't both create an instance; destory resets the field so
	 * the next call builds a fresh one.
	 */
	public static Register getInstance() {
		synchronized (Register.class) {
			if (mRegister == null) {
				mRegister = new Register();
			}
		}
		return mRegister;
	}

	/**
	 *
	 * 功能：注册
	 *
	 * @param userName 用户名
	 * @param nickName 昵称
	 * @param passWord 密码
	 * @param confirmPassWord  确认密码
	 * @param listener
	 * @see OnCMListener
	 */
	public void createAccount(final String userName, final String nickName, final String passWord,
			String confirmPassWord, final OnCMListener listener) {
		// Validation failures go to listener; a null listener makes this return with no callback
		// at all.
		if (!checkRegisterData(userName, nickName, passWord,
				confirmPassWord, listener)) {
			return;
		}

		mRegisterListener = listener;
		// Checked before any server work so an offline device fails at once instead of waiting on
		// a task or thread.
		if (!NetworkUtil.isNetworkConnected(CMIMHelper.getCmAccountManager()
				.getApplicationContext())) {
			mRegisterListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
			return;
		}
		// checkRegisterData has proved confirmPassWord equals passWord, so it serves as the
		// password; the null phone number later selects doCreateAccount.
		setServerConfig(userName, nickName, null, confirmPassWord, mRegisterListener);

	}

	/**
	 *
	 * 功能：注册
	 *
	 * @param userName 用户名
	 * @param nickName 昵称
	 * @param passWord 密码
	 */
	private void doCreateAccount(final String userName, final String nickName,
			final String passWord, OnCMListener listener) {
		// Account creation blocks on the network, so it runs on a new thread and reports only
		// through mHandler messages.
		new Thread() {
			@Override
			public void run() {
				if (connectXMPPServer()) {
					Map<String, String> map = new HashMap<String, String>();
					AccountManager accountManager = AccountManager
							.getInstance(connection);

					// Extra attributes: the nickname and the SDK app key go along with the user
					// name and password.
					map.put("name", nickName);
					map.put("appid", CMChatConfig.appKey);
					try {
						accountManager.createAccount(userName, passWord, map);
						mHandler.obtainMessage(REGISTER_SUCCESS).sendToTarget();
					} catch (Exception e) {
						registerException(e, REGISTER_FAILED);
					}

				} else {
					mHandler.sendEmptyMessage(REGISTER_FAILED);
					sLogger.d("###########################createAccount时服务器连接失败#################################################");
				}
			}
		}.start();
	}

	private void setServerConfig(final String userName, final String nickName,
			final String phoneNumber,final String passWord, final OnCMListener registerListener) {
		// Three routes to the same next step: refresh the server config when the app key
		// environment needs it, go straight on when a port is cached, or fetch the port when
		// getPort returns the -1 default.
		if (SdkUtils.isAppkeyEnvironmentNeedChange()) {
			new GetServerConfigTask(new OnCMListener() {
				
				@Override
				public void onSuccess() {
					if (phoneNumber != null){
						doGetConfigurationForm(userName, nickName, phoneNumber, passWord, registerListener);
					} else {
						doCreateAccount(userName, nickName, passWord, registerListener);
					}
				}
				
				@Override
				public void onFailed(String error) {
					mRegisterListener.onFailed(error);
				}
			}).execute(CMChatConfig.ServerConfig.getServerConfigAddress());
			
		} else {
			if (SDKSharedPreferences.getPort(-1) != -1){
				if (phoneNumber != null){
					doGetConfigurationForm(userName, nickName, phoneNumber,  passWord, registerListener);
				} else {
					doCreateAccount(userName, nickName, passWord, registerListener);
				}
			} else {
				// No cached port, for example after connectXMPPServer deleted it on a connection
				// error, so it is fetched before registering.
				getPort(userName, nickName, phoneNumber,  passWord, registerListener);

			}
		}
	}

	private void getPort(final String userName, final String nickName,
			final String phoneNumber,final String passWord, final OnCMListener registerListener) {
		new GetPortTask(new OnPortListener() {
			
			@Override
			public void onResult(int port) {
				// Picks the same branch as setServerConfig once the port task reports; the port
				// argument is not read here.
				if (phoneNumber != null){
					doGetConfigurationForm(userName, nickName, phoneNumber,  passWord, registerListener);
				} else {
					doCreateAccount(userName, nickName, passWord, registerListener);
				}
			}
			
		}).execute(CMChatConfig.ServerConfig.getPortAdapterAddress());
		
	}

	/**
	 *
	 * 功能：注册获取验证码
	 *
	 * @param userName 用户名
	 * @param nickName 昵称
	 * @param phoneNumber 手机号
	 * @param passWord  密码
	 * @param confirmPassWord 确认密码
	 * @param listener
	 * @see OnCMListener
	 */
	public void getConfigurationForm(final String userName, final String nickName,
			final String phoneNumber, final String passWord,
			String confirmPassWord, final OnCMListener listener) {
		// Same checks as createAccount plus the phone number rule; the non-null phone number then
		// leads to doGetConfigurationForm.
		if (!checkRegisterData(userName, nickName, phoneNumber, passWord,
				confirmPassWord, listener)) {
			return;
		}
		mRegisterListener = listener;
		if (!NetworkUtil.isNetworkConnected(CMIMHelper.getCmAccountManager()
				.getApplicationContext())) {
			mRegisterListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
			return;
		}
		setServerConfig(userName, nickName, phoneNumber, confirmPassWord, mRegisterListener);

	}

	/**
	 *
	 * 功能：带手机号注册，成功后保存注册信息
	 *
	 * @param userName 用户名
	 * @param nickName 昵称
	 * @param phoneNumber 手机号
	 * @param passWord  密码
	 * @param listener
	 */
	public void doGetConfigurationForm(final String userName, final String nickName,
			final String phoneNumber, final String passWord, OnCMListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (connectXMPPServer()) {
					Map<String, String> map = new HashMap<String, String>();
					AccountManager accountManager = AccountManager
							.getInstance(connection);

					map.put("name", nickName);
					map.put("phone", phoneNumber);
					map.put("appid", CMChatConfig.appKey);
					try {
						accountManager.createAccount(userName, passWord, map);
						Message msg = mHandler.obtainMessage(REGISTER_SUCCESS);
						// Assigned before sendToTarget so the form is in place by the time
						// onSuccess runs and the caller moves on to createAccountWithCode.
						form = new RegisterForm(userName, nickName, phoneNumber, passWord);
						msg.sendToTarget();
					} catch (Exception e) {
						registerException(e, REGISTER_FAILED);
					}

				} else {
					mHandler.sendEmptyMessage(REGISTER_FAILED);
					sLogger.d("###########################createAccount时服务器连接失败#################################################");
				}
			}
		}.start();
	}

	/**
	 *
	 * 功能：用获取的验证码注册
	 *
	 * @param verificationCode  验证码
	 * @param listener
	 * @see OnCMListener
	 */
	public void createAccountWithCode(final String verificationCode, OnCMListener listener) {
		// The user data comes from form, so only the code is taken here.
		if (form == null) {
			listener.onFailed("请先获取验证码");
			return;
		}
		if (!SdkUtils.checkVerificationCode(verificationCode)) {
			listener.onFailed("验证码为4位的数字，请重新输入");
			return;
		}
		// Set only after both checks pass, so rejected calls leave the previous code-step listener
		// in place.
		mListener = listener;
		doXMPPRegisterWithVerificationCode(form.getUserName(), form.getNickName(),
				form.getPhoneNumber(), form.getPassWord(), verificationCode);
	}

	/**
	 *
	 * 功能：对操作数据进行业务校验
	 *
	 * @param userName 用户名
	 * @param nickName 昵称
	 * @param phoneNumber 手机号
	 * @param passWord  密码
	 * @param confirmPassWord 确认密码
	 * @param listener
	 * @see OnCMListener
	 */
	public void doRegisterDataValidation(final String userName, final String nickName,
			final String phoneNumber, final String passWord,
			String confirmPassWord, final OnCMListener listener) {
		// Runs only the local checks, with no network call, and reports onSuccess when every rule
		// passes.
		if (!checkRegisterData(userName, nickName, phoneNumber, passWord,
				confirmPassWord, listener)) {
			return;
		}
		listener.onSuccess();
	}

	private boolean checkRegisterData(String userName, String nickName, String phoneNumber,
			String passWord, String confirmPassWord, OnCMListener listener) {
		if (listener == null) {
			return false;
		}
		StringBuffer buffer = new StringBuffer("");
		// Checks stop at the first failure: user name and password rules, then nickname, then
		// phone number, then the password match.
		if (!verifyRegisterData(userName, passWord, buffer)) {
			listener.onFailed(buffer.toString());
			return false;
		}
		if (!SdkUtils.checkNickName(nickName)){
			listener.onFailed("昵称不合法，请重新输入");
			return false;
		}
		if (!SdkUtils.isMobileNO(phoneNumber)) {
			listener.onFailed("手机号输入不合法, 请重新输入");
			return false;
		}
		// passWord is non-null here because verifyRegisterData rejected empty passwords, so equals
		// can't throw.
		if (!passWord.equals(confirmPassWord)) {
			listener.onFailed("两次输入的密码不一致，请重新输入");
			return false;
		}
		return true;
	}

	/**
	 * 对注册数据做校验
	 * */
	private boolean checkRegisterData(String userName, String nickName, String passWord,
			String confirmPassWord, OnCMListener listener) {
		// Same order as the six-argument version without the phone number rule.
		if (listener == null) {
			return false;
		}

		StringBuffer buffer = new StringBuffer("");
		if (!verifyRegisterData(userName, passWord, buffer)) {
			listener.onFailed(buffer.toString());
			return false;
		}
		if (!SdkUtils.checkNickName(nickName)){
			listener.onFailed("昵称不合法，请重新输入");
			return false;
		}
		if (!passWord.equals(confirmPassWord)) {
			listener.onFailed("两次输入的密码不一致，请重新输入");
			return false;
		}
		return true;
	}

	/**
	 * 用验证码进行注册
	 * */
	private void doXMPPRegisterWithVerificationCode(final String userName, final String nickName,
			final String phone, final String passWord, final String code) {
		new Thread() {
			@Override
			public void run() {

				if (connectXMPPServer()) {
					Map<String, String> map = new HashMap<String, String>();
					AccountManager accountManager = AccountManager
							.getInstance(connection);

					// RegisterForm leaves nickName null when both nickname and user name were
					// empty, so the attribute is left out.
					if (nickName != null){
						map.put("name", nickName);
					}
					map.put("phone", phone);
					map.put("appid", CMChatConfig.appKey);
					try {
						accountManager.createAccountWithVerificationCode(userName,
								passWord, code, map);
						mHandler.sendEmptyMessage(REGISTER_CODE_SUCCESS);
					} catch (Exception e) {
						registerException(e, REGISTER_CODE_FAILED);
					}

				} else {
					mHandler.sendEmptyMessage(REGISTER_CODE_FAILED);
					sLogger.d("###########################createAccount时服务器连接失败#################################################");
				}
			}
		}.start();
	}


	/**
	 *
	 * 功能：连接服务器
	 *
	 * @return 是否连接成功
	 */
	public synchronized boolean connectXMPPServer() {
		// synchronized so concurrent workers don't each connect the shared connection; an already
		// connected one is returned without touching the service names.
		try {
			connection = XMPPConnectionManager.getInstance().getConnection();
			if (connection != null) {
				if(connection.isConnected()){
					return true;
				}
				sLogger.d("start  connect XMPPServer");
				connection.connect();
				sLogger.d("connect success ");
				sLogger.d(" serviceName: " + connection.getServiceName());
				CMChatConfig.ServerConfig.xmppServiceName =connection.getServiceName();
				// For example, a service name of example.com gives conference.example.com.
				CMChatConfig.ServerConfig.xmppConferenceServiceName ="conference." + CMChatConfig.ServerConfig.xmppServiceName;
				return true;
			}

			// The manager had no connection yet, so it is initialized with the configured host and
			// port first.
			XMPPConnectionManager.getInstance().init(CMChatConfig.ServerConfig.getIM_HOST(), CMChatConfig.ServerConfig.getImPort());
			connection = XMPPConnectionManager.getInstance().getConnection();
			sLogger.d("start  connect XMPPServer");
			connection.connect();
			sLogger.d("connect success ");
			sLogger.d(" serviceName: " + connection.getServiceName());
			CMChatConfig.ServerConfig.xmppServiceName =connection.getServiceName();
			CMChatConfig.ServerConfig.xmppConferenceServiceName ="conference." + CMChatConfig.ServerConfig.xmppServiceName;

		} catch (IOException e) {
			sLogger.d("xmpp connect failue ，IOException");
			dealException(e);
			return false;
		} catch (XMPPException e) {
			sLogger.d("xmpp connect failue ，XMPPException");
			dealException(e);
			return false;
		} catch (SmackException.ConnectionException e) {
			sLogger.e("xmpp connect failue ，ConnectionException");
			dealException(e);
			SDKSharedPreferences.deletePort();
			return false;
		} catch (SmackException e) {
			sLogger.d("xmpp connect failue ，SmackException");
			dealException(e);
			SDKSharedPreferences.deletePort();
			return false;
		}
		return true;
	}
	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread though results are
	 * posted from workers; building it needs CMIMHelper's account manager when the singleton is
	 * created.
	 */
	private Handler mHandler = new Handler(CMIMHelper.getCmAccountManager()
			.getApplicationContext().getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case REGISTER_FAILED:
					if (mRegisterListener != null) {
						// An empty or missing text means no server reason was mapped, so the
						// generic network message is shown.
						if (msg.obj != null && msg.obj.toString().length() > 0){
							mRegisterListener.onFailed(msg.obj.toString());
						} else {
							mRegisterListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
						}
					}
					break;
				case REGISTER_SUCCESS:
					if (mRegisterListener != null) {
						mRegisterListener.onSuccess();
					}
					break;
				case REGISTER_CODE_SUCCESS:
					if (mListener != null) {
						mListener.onSuccess();
					}

				break;

			case REGISTER_CODE_FAILED:
				if (mListener != null) {
					if (msg.obj != null && msg.obj.toString().length() > 0){
						mListener.onFailed(msg.obj.toString());
					} else {
						mListener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
					}
				}
				break;
			}

		};

	};


	/**
	 *
	 * 功能：注册异常处理
	 *
	 * @param e 异常信息
	 */
	private void registerException(Exception e, int failedWhat) {
		// Maps the exception message to a user text and posts it with the given failure code; a
		// null exception posts nothing, so no listener is called.
		if (e != null) {
			e.printStackTrace();
			String reason = e.getMessage();
			android.os.Message msg = new android.os.Message();
			msg.what = failedWhat;
			// Stays empty when the message is null, which the handler turns into the generic
			// network message.
			msg.obj = "";
			if (reason != null) {
				// Tested in order and the first contained code wins: 1002 gives incorrect
				// verification code, 1003 invalid user name, 1004 phone already registered, 1005
				// user already exists, anything else a generic failure.
				if (reason.indexOf("1002") != -1) {
					msg.obj = "验证码不正确，请重新输入！";
				} else if (reason.indexOf("1003") != -1) {
					msg.obj = "该用户名无效！";
				} else if (reason.indexOf("1004") != -1) {
					msg.obj = "该手机号已被注册！";
				} else if (reason.indexOf("1005") != -1) {
					msg.obj = "该用户已存在！";
				} else {

						msg.obj = "用户注册失败！";

				}
			}
			mHandler.sendMessage(msg);
			e.printStackTrace();
		}
		sLogger.d("createAccount()方法失败 ");
	}

	/**
	 *
	 * 功能： 服务器连接异常处理
	 *
	 * @param e 异常信息
	 */
	private void dealException(Exception e) {
		// Only logs; the caller returns false and its worker then posts a failure with no text.
		if (e != null) {
			e.printStackTrace();
			sLogger.d("Before  Register,ConnectionServer Error  Exception  Message:"
					+ e.getMessage());
		}
	}

	/**
	 *
	 * 功能： 注册数据规则校验
	 *
	 * @param userName 用户名
	 * @param passWord 密码
	 * @param errorMsg 错误信息
	 * @return 是否合法
	 */
	private boolean verifyRegisterData(String userName, String passWord,
			StringBuffer errorMsg) {

		// The empty check runs first so SdkUtils.checkUserName gets a non-empty name; each failure
		// writes its text into errorMsg.
		if (userName == null || userName.length() == 0) {
			errorMsg.append("用户名不能为空！");
			return false;
		}

		if (!SdkUtils.checkUserName(userName)) {
			errorMsg.append("用户名不合法，请重新输入");
			return false;
		}

		if (TextUtils.isEmpty(passWord)) {
			errorMsg.append("密码不能为空！");
			return false;
		}

		if (!SdkUtils.checkPassWord(passWord)) {
			errorMsg.append("密码不合法，请重新输入");
			return false;
		}

		return true;
	}

	/**
	 * Only drops the singleton reference; the connection is untouched and the next getInstance
	 * starts with fresh fields.
	 */
	public void destory() {
		mRegister = null;
	}

}
