/*
 * Runs account changes for the logged-in XMPP user: requesting a phone-change verification code,
 * confirming the change with that code, and changing the nickname. Each public entry point checks
 * its input on the calling thread and reports failures to the listener right away. If the checks
 * pass, it starts a worker thread that calls Smack's AccountManager on the current connection.
 * After a successful change the worker can broadcast an InstructionMessage to the given contacts,
 * then posts the result to a main-looper Handler, which calls the single shared listener. A phone
 * change takes two calls in order: the code request stores the new number and the confirm call
 * reuses it.
 */
package com.selrilin.sdk.business;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.extentions.InstructionMessage;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.address.packet.MultipleAddresses;

public class AccountUpdate {

	private XMPPConnection connection = null;
	public static final MyLogger sLogger = MyLogger.getLogger("update");
	private static AccountUpdate mAccountUpdate = null;
	/**
	 * Holds only the listener of the most recent call; starting a new operation before the
	 * previous one finishes sends the earlier result to the new listener.
	 */
	private CMChatListener.OnCMListener mUpdateAccountInfoListener = null;
	public static String ERROR_UPDATE = "修改失败";
	public static final int REGISTER_FAILED = 0X01;
	public static final int REGISTER_SUCCESS = 0X02;
	/**
	 * Set only after a successful code request and not cleared here, so a confirm call uses the
	 * last number that received a code.
	 */
	private String mUpdateNewPhoneNumber = null;

	private AccountUpdate() {
	}

	/**
	 * Lazily creates the singleton under a class lock; the first call needs CMIMHelper's account
	 * manager to have a context, because the Handler field is built when the instance is
	 * constructed.
	 */
	public static AccountUpdate getInstance() {
		synchronized (AccountUpdate.class) {
			if (mAccountUpdate == null) {
				mAccountUpdate = new AccountUpdate();
			}
		}
		return mAccountUpdate;
	}

	/**
	 * Bound to the main looper, so results posted by the worker threads reach the listener on the
	 * main thread.
	 */
	private Handler mHandler = new Handler(CMIMHelper.getCmAccountManager()
			.getApplicationContext().getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REGISTER_FAILED:
					if (mUpdateAccountInfoListener != null) {
						// A missing or empty reason falls back to ERROR_UPDATE; this also covers
						// exceptions whose text matched neither known code.
						if (null != msg.obj && msg.obj.toString().length() > 0) {
							mUpdateAccountInfoListener.onFailed(msg.obj.toString());
						} else {
							mUpdateAccountInfoListener.onFailed(ERROR_UPDATE);
						}
					}
					break;
				case REGISTER_SUCCESS:
					if (mUpdateAccountInfoListener != null) {
						mUpdateAccountInfoListener.onSuccess();
					}
					break;
				default:
					break;
			}
		}
	};

	public void getUpdatePhoneNumberVerificationCode(String phoneNum, CMChatListener.OnCMListener listener) {
		// A null listener is rejected by throwing, since a callback would have nowhere to go.
		if (listener == null) throw new NullPointerException("回调接口不能为null");
		mUpdateAccountInfoListener = listener;
		if (!SdkUtils.isMobileNO(phoneNum)) {
			if (mUpdateAccountInfoListener != null) {
				mUpdateAccountInfoListener.onFailed("手机号输入不合法, 请重新输入");
			}
			return;
		}
		// Input failures above are reported synchronously on the caller's thread; only server
		// results come back through the Handler.
		getUpdatePhoneNumCode(phoneNum);
	}

	public void updatePhoneNumWithVerificationCode(List<String> userNameList, String verificationCode, CMChatListener.OnCMListener listener) {
		if (listener == null) throw new NullPointerException("回调接口不能为null");
		mUpdateAccountInfoListener = listener;
		// The number is not a parameter; it must come from an earlier successful
		// getUpdatePhoneNumberVerificationCode call.
		if (mUpdateNewPhoneNumber == null) {
			if (mUpdateAccountInfoListener != null) {
				mUpdateAccountInfoListener.onFailed("请先获取验证码");
			}
			return;
		}

		if (!SdkUtils.isMobileNO(mUpdateNewPhoneNumber)) {
			if (mUpdateAccountInfoListener != null) {
				mUpdateAccountInfoListener.onFailed("手机号输入不合法, 请重新输入");
			}
			return;
		}
		if (TextUtils.isEmpty(verificationCode)) {
			if (mUpdateAccountInfoListener != null) {
				mUpdateAccountInfoListener.onFailed("请输入验证码");
			}
			return;
		}
		if (!SdkUtils.checkVerificationCode(verificationCode)) {
			if (mUpdateAccountInfoListener != null) {
				mUpdateAccountInfoListener.onFailed("验证码为4位的数字，请重新输入");
			}
			return;
		}
		// A null contact list is treated as empty, so the change still runs but no contact is
		// notified.
		if (userNameList == null) {
			userNameList = new ArrayList<String>();
		}
		if (!SdkUtils.checkUserNameList(userNameList)) {
			if (mUpdateAccountInfoListener != null) {
				mUpdateAccountInfoListener.onFailed("含有不合法的用户名");
			}
			return;
		}

		doUpdatePhoneNumWithVerificationCode(mUpdateNewPhoneNumber, userNameList, verificationCode);
	}

	public void updateNickName(String newNickName, List<String> receiverList, CMChatListener.OnCMListener listener) {
		if (listener == null) throw new NullPointerException("回调接口不能为null");
		mUpdateAccountInfoListener = listener;
		if (!SdkUtils.checkNickName(newNickName)) {
			if (mUpdateAccountInfoListener != null) {
				mUpdateAccountInfoListener.onFailed("昵称不合法，请重新输入");
			}
			return;
		}
		if (receiverList == null) {
			receiverList = new ArrayList<String>();
		}
		if (!SdkUtils.checkUserNameList(receiverList)) {
			if (mUpdateAccountInfoListener != null) {
				mUpdateAccountInfoListener.onFailed("含有不合法的用户名");
			}
			return;
		}
		doUpdateNickName(newNickName, receiverList);
	}

	private void doUpdateNickName(final String newNickName, final List<String> contactList) {
		// Each call starts its own thread and overwrites the shared connection field with the
		// current connection before using it.
		new Thread() {
			@Override
			public void run() {
				connection = XMPPConnectionManager.getInstance().getConnection();
				AccountManager accountManager = AccountManager
						.getInstance(connection);
				try {
					accountManager.changeNickName(newNickName);
					// Contacts are told only after the server accepts the change; success is still
					// posted if sending hits NotConnectedException, which sendMessageToContact
					// catches and prints.
					sendMessageToContact(InstructionMessage.Type.contactNewNickName, newNickName, contactList);
					mHandler.sendEmptyMessage(REGISTER_SUCCESS);
				} catch (Exception e) {
					updateAccountException(e);
				}
			}
		}.start();
	}

	private void getUpdatePhoneNumCode(final String newPhoneNumber) {
		new Thread() {
			@Override
			public void run() {
				connection = XMPPConnectionManager.getInstance().getConnection();
				AccountManager am = AccountManager.getInstance(connection);
				try {
					// 获取修改手机号验证码
					am.changePhoneNum(newPhoneNumber);
					// The number is stored only after changePhoneNum returns without error, so a
					// failed request keeps any earlier number.
					mUpdateNewPhoneNumber = newPhoneNumber;
					mHandler.sendEmptyMessage(REGISTER_SUCCESS);
				} catch (Exception e) {
					updateAccountException(e);
				}
			}
		}.start();
	}

	private void doUpdatePhoneNumWithVerificationCode(final String newPhone, final List<String> contactList, final String verificationCode) {
		new Thread() {
			@Override
			public void run() {
				connection = XMPPConnectionManager.getInstance().getConnection();
				AccountManager accountManager = AccountManager
						.getInstance(connection);
				try {
					accountManager.changePhoneNumWithVerificationCode(newPhone, verificationCode);
					sendMessageToContact(InstructionMessage.Type.ContactnewPhone, newPhone, contactList);
					mHandler.sendEmptyMessage(REGISTER_SUCCESS);
				} catch (Exception e) {
					updateAccountException(e);
				}
			}
		}.start();
	}

	private void sendMessageToContact(InstructionMessage.Type type, String newNumber, List<String> contacts) {
		try {
			// With a null or empty list no packet is sent.
			if (contacts != null && !contacts.isEmpty()) {
				XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
				// The packet is addressed to the server's service name; the real recipients travel
				// as bcc entries in the MultipleAddresses extension.
				org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(connection
						.getServiceName());
				MultipleAddresses multipleAddresses = new MultipleAddresses();
				Iterator<String> it = contacts.iterator();
				while (it.hasNext()) {
					multipleAddresses.addAddress("bcc", SdkUtils.getJidFromUserName(it.next()), null, null, false, null);
				}
				msg.addExtension(multipleAddresses);
				InstructionMessage instruction = new InstructionMessage(newNumber);
				// The instruction type is set through a static field on InstructionMessage before
				// the extension is attached.
				InstructionMessage.type = type;
				msg.addExtension(instruction);
				connection.sendPacket(msg);
			}
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	private void updateAccountException(Exception e) {
		if (e != null) {
			e.printStackTrace();
			String exceptionMess = e.getMessage();
			Message msg = Message.obtain();
			msg.what = REGISTER_FAILED;
			if (!TextUtils.isEmpty(exceptionMess)) {
				// Server error text is matched by substring, "1004" first and then "1002", so text
				// containing both gets the already-registered message. Other non-empty text leaves
				// obj null, and the Handler then reports ERROR_UPDATE.
				if (exceptionMess.indexOf("1004") != -1) {
					msg.obj = "该手机号已被注册！";
				} else if (exceptionMess.indexOf("1002") != -1) {
					msg.obj = "验证码不正确，请重新输入！";
				}
			} else {
				msg.obj = ERROR_UPDATE;
			}
			mHandler.sendMessage(msg);
		}
	}
}
