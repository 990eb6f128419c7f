/*
 * Account-level entry point of the SDK. It is a lazily created singleton that checks input and
 * hands login, registration, account updates and password recovery to business classes. init has
 * to run first: it stores the application Context that doLogin's network check and doLogOut's
 * notification clearing use. addConnectionListener turns Smack connection events on the
 * XMPPConnectionManager connection into calls on the app's listener and updates to the global
 * login status. doLogOut releases the managers and services the session used. Null arguments
 * usually throw, while an invalid user name is reported through listener.onFailed.
 */
package com.selrilin.sdk.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.AccountUpdate;
import com.selrilin.sdk.business.ForgotPasswordTask;
import com.selrilin.sdk.business.Login;
import com.selrilin.sdk.business.MessageService;
import com.selrilin.sdk.business.Register;
import com.selrilin.sdk.constants.CMSdkContants;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.HotPotHttpClient;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class CMAccountManager {

    private static final MyLogger sLogger = MyLogger
            .getLogger("CMAccountManager");

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static CMAccountManager mInstance = null;

    /**
     * Static and set only by init. doLogin, doLogOut and getApplicationContext read it.
     */
    private static Context mAppContext = null;

    /**
     * Cache filled lazily by getCurrentAccount and set back to null by doLogOut.
     */
    private CMContact mCurrentAccount = null;

    /**
     * Kept so a later addConnectionListener or doLogOut can remove it from the connection.
     */
    private AbstractConnectionListener mConnectionListener = null;

    private CMAccountManager() {
    }

    /**
     * Double-checked creation: the outer check skips the lock once an instance exists. The inner
     * check, under the lock, stops two threads that both passed the first check from each creating
     * one.
     */
    protected static CMAccountManager getInstance() {
        if (mInstance == null) {
            synchronized (CMAccountManager.class) {
                if (mInstance == null) {
                    mInstance = new CMAccountManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Checks run in order: null context, then null key, then SdkUtils.checkAppKey. The context and
     * key are stored only when all three pass. The stored key is trimmed and lower-cased, so
     * "123456AB" becomes "123456ab".
     */
    public void init(Context context, String appKey) {
        sLogger.e("==do init");
        if (context == null) {
            throw new NullPointerException("传入Context不能为空");
        }
        if (appKey == null) {
            throw new NullPointerException("app key 传入出错,应该为6位数字后加2位字母");
        }
        if (!SdkUtils.checkAppKey(appKey)) {
            throw new RuntimeException("app key 传入出错,应该为6位数字后加2位字母");
        }
        mAppContext = context;
        CMChatConfig.appKey = appKey.trim().toLowerCase();
    }

    /**
     * A null listener is ignored. The connection must already exist, so call this after login.
     * Each call replaces the listener of the call before, and doLogOut removes the one stored last.
     */
    public void addConnectionListener(final CMChatListener.OnConnectionListener listener) {
        if (listener == null) {
            return;
        }
        XMPPConnection connection = XMPPConnectionManager.getInstance()
                .getConnection();
        if (connection == null) {
            throw new NullPointerException(
                    "请在登录成功后，再调用连接状态的监听");
        }
        if (mConnectionListener != null) {
            connection.removeConnectionListener(mConnectionListener);
        }
        // The wrapper extends CMAbstractConnectionListener around the caller's listener. It
        // overrides three callbacks so SDK state is updated before the app is told.
        mConnectionListener = new CMAbstractConnectionListener(listener) {
            @Override
            public void reconnectionSuccessful() {
                sLogger.e("reconnectionSuccessful");
                CMChatGlobalStorage.getInstance().setLoginStatus(
                        EnumLoginStatus.STATE_LOGINED);
                MessageService.getService().enableDeliverReceiptPacket();
                XMPPConnectionManager.getInstance()
                        .sendOnlinePacketAfterReconected();
                listener.onReConnected();
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                sLogger.e("connectionClosedOnError");
                XMPPConnectionManager.getInstance().setOnlineAvailable(false);
                // A null exception message leaves both flags false and falls through to the plain
                // disconnect branch.
                boolean isConflict = false;
                boolean isNotAuthed = false;
                if (e.getMessage() != null) {
                    // Only these exact stream error texts match. Conflict and not-authorized stop
                    // message resending and leave the login status as it was; any other error sets
                    // STATE_STANDBY and calls onDisConnected.
                    isConflict = e.getMessage().equals(
                            "stream:error (conflict)");
                    isNotAuthed = e.getMessage().equals(
                            "stream:error (not-authorized)");
                }
                if (isConflict) {
                    sLogger.e("======账号conflict=======");
                    CMMessageManager.getInstance().stopResendMessage();
                    listener.onAccountConflict();
                } else if (isNotAuthed) {
                    sLogger.e("======账号 destroyed =======");
                    CMMessageManager.getInstance().stopResendMessage();
                    listener.onAccountDestroyed();
                } else {
                    CMChatGlobalStorage.getInstance().setLoginStatus(
                            EnumLoginStatus.STATE_STANDBY);
                    listener.onDisConnected();
                }
            }

            @Override
            public void connectionClosed() {
                // This override neither calls super nor notifies the app listener; it only marks
                // the connection as not available.
                XMPPConnectionManager.getInstance().setOnlineAvailable(false);
            }

        };
        connection.addConnectionListener(mConnectionListener);
    }

    public Context getApplicationContext() {
        return mAppContext;
    }

    /**
     * A null argument throws. Without a network connection, the status is reset to STATE_NONE and
     * the failure goes to onFailed; no login is attempted.
     */
    public void doLogin(String username, String password, CMChatListener.OnCMListener listener) {
        sLogger.e("==doLogin," + username);
        if (username == null || password == null || listener == null) {
            throw new NullPointerException("入参不能为空");
        }
        if (NetworkUtil.isNetworkConnected(mAppContext)) {

            Login.getInstance().doLogin(username, password, listener);
        } else {
            CMChatGlobalStorage.getInstance().setLoginStatus(
                    EnumLoginStatus.STATE_NONE);
            listener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
        }

    }

    /**
     * Notifications are cancelled only when init has stored a context. The connection listener is
     * removed before disconnect, so its callbacks do not run for this logout. The remaining
     * services, storage and managers are torn down after the connection is closed.
     */
    public void doLogOut() {
        sLogger.e("==doLogOut");

        if (mAppContext != null) {
            NotificationManager notiMan = (NotificationManager) mAppContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notiMan.cancelAll();
        }
        HotPotHttpClient.closeHttpConnection();

        CMMessageManager.getInstance().release();
        mCurrentAccount = null;
        XMPPConnection connection = XMPPConnectionManager.getInstance()
                .getConnection();
        if (connection != null) {
            connection.removeConnectionListener(mConnectionListener);
            connection.reSet();
        }
        ReconnectionManager.stopReconection();

        sLogger.d("release 断开连接操作   ");

        XMPPConnectionManager.getInstance().disconnect();
        MessageService.getService().destory();
        Register.getInstance().destory();
        CMChatGlobalStorage.getInstance().destory();
        CMGroupManager.getInstance().destroy();
        CMContactManager.getInstance().destory();
    }

    /**
     * Only the user name is checked here. It is lower-cased and also used as the nickname when the
     * nickname is empty. The password and its confirmation are passed on to Register unchecked.
     */
    public void createAccount(HashMap<String, String> params,
                              CMChatListener.OnCMListener listener) {
        if (params == null || listener == null) {
            throw new NullPointerException();
        }
        String username = params.get(CMSdkContants.CM_USER_NAME);
        String nickname = params.get(CMSdkContants.CM_NICK_NAME);
        String password = params.get(CMSdkContants.CM_PASSWORD);
        String passwordConf = params.get(CMSdkContants.CM_CONFIRM_PASSWORD);
        if (!SdkUtils.checkUserName(username)) {
            listener.onFailed("用户名不合法，请重新输入");
            return;
        }
        username = username.toLowerCase();
        if (TextUtils.isEmpty(nickname)) {
            nickname = username;
        }
        Register.getInstance().createAccount(username, nickname, password,
                passwordConf, listener);
    }

    /**
     * Unlike createAccount, a null params map is reported through onFailed instead of throwing.
     * The same name check and nickname default apply, and the phone value is passed along as well.
     */
    public void getConfigurationForm(HashMap<String, String> params,
                                     CMChatListener.OnCMListener listener) {
        if (listener == null) {
            throw new NullPointerException("监听不能为空");
        }
        if (params == null) {
            listener.onFailed("参数无效!");
            return;
        }
        String username = params.get(CMSdkContants.CM_USER_NAME);
        String nickname = params.get(CMSdkContants.CM_NICK_NAME);
        String phone = params.get(CMSdkContants.CM_PHONE);
        String password = params.get(CMSdkContants.CM_PASSWORD);
        String passwordConf = params.get(CMSdkContants.CM_CONFIRM_PASSWORD);
        if (!SdkUtils.checkUserName(username)) {
            listener.onFailed("用户名不合法，请重新输入");
            return;
        }
        username = username.toLowerCase();
        if (TextUtils.isEmpty(nickname)) {
            nickname = username;
        }
        Register.getInstance().getConfigurationForm(username, nickname, phone,
                password, passwordConf, listener);
    }

    public void createAccountWithCode(String code, CMChatListener.OnCMListener listener) {
        if (code == null || listener == null) {
            throw new NullPointerException();
        }
        Register.getInstance().createAccountWithCode(code, listener);
    }

    public void requestUpdatePhoneNumber(String newPhoneNum, CMChatListener.OnCMListener listener) {
        AccountUpdate.getInstance().getUpdatePhoneNumberVerificationCode(newPhoneNum, listener);
    }

    public void updatePhoneNumber(String verificationCode, List<String> userNameList, CMChatListener.OnCMListener listener) {
        AccountUpdate.getInstance().updatePhoneNumWithVerificationCode(userNameList, verificationCode, listener);
    }

    public void updateNickName(String nickName, List<String> receiverList, CMChatListener.OnCMListener listener) {
        AccountUpdate.getInstance().updateNickName(nickName, receiverList, listener);
    }

    /**
     * Both passwords are checked before any network use: the old one with checkPassWord(false),
     * the new one with checkPassWord(true). With no connection, an XMPPErrorException with
     * not_acceptable is thrown instead.
     */
    public void changePassword(String oldPassWord, String newPassWord)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        if (!SdkUtils.checkPassWord(oldPassWord, false)) {
            throw new IllegalArgumentException("原密码输入不合法");
        }
        if (!SdkUtils.checkPassWord(newPassWord, true)) {
            throw new IllegalArgumentException("新密码输入不合法");
        }

        XMPPConnection connection = XMPPConnectionManager.getInstance()
                .getConnection();
        if (connection == null) {
            throw new XMPPException.XMPPErrorException("请先登录，再进行修改密码操作",
                    new XMPPError(XMPPError.Condition.not_acceptable));
        }
        AccountManager accountManager = AccountManager.getInstance(connection);
        accountManager.changePassword(oldPassWord, newPassWord);
    }

    /**
     * An empty name and an invalid name fail with different messages, and the invalid one is shown
     * at the start of its message. A valid name starts a ForgotPasswordTask on the address built
     * from it.
     */
    public void forgotPassword(String username, CMChatListener.OnCMListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        if (TextUtils.isEmpty(username)) {
            listener.onFailed("请填写用户名");
            return;
        }
        if (!SdkUtils.checkUserName(username)) {
            listener.onFailed(username + "," + "用户名不合法，请重新输入");
            return;
        }
        new ForgotPasswordTask(listener).execute(CMChatConfig.ServerConfig.
                getForgotPasswordAddress(username));
    }

    /**
     * Reloads from the contact manager whenever the cache is null or has an empty user name, so
     * the first call after logout fetches the account again.
     */
    public CMContact getCurrentAccount() {
        if (mCurrentAccount == null
                || TextUtils.isEmpty(mCurrentAccount.getUserName())) {
            mCurrentAccount = CMIMHelper.getCmContactManager().getLoginedUserInfo();
        }
        return mCurrentAccount;
    }

}
