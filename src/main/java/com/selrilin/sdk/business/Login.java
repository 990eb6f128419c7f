/*
 * Drives the SDK's XMPP sign-in. doLogin validates and stores the credentials, makes sure server
 * configuration or a port is available, then runs connect-and-authenticate on a new thread. That
 * thread's outcome, success or a caught exception type, becomes an internal code that
 * handleActionCode turns into a login status and a listener callback. The login status in
 * CMChatGlobalStorage is shared between these steps: STATE_LOGINING blocks a second doLogin, and
 * STATE_NONE set by loginFailed makes an in-flight attempt give up.
 */
package com.selrilin.sdk.business;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.GetPortTask;
import com.selrilin.sdk.utils.GetServerConfigTask;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.IOException;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class Login {

    public static final MyLogger sLogger = MyLogger.getLogger("Login");

    private static Login mLogin = null;
    private final static int LOGIN_FAILED_INVALID_USER = 1;
    private final static int LOGIN_FAILED_TIMEOUT = 2;
    private final static int LOGIN_FAILED_CONNECT_CONNECTIONEXCEPTION = 3;
    private final static int LOGIN_FAILED_CONNECT_IOEXCEPTION = 4;
    private final static int LOGIN_FAILED_CONNECT_SMACKEXCEPTION = 5;
    private final static int LOGIN_SUCCESS = 6;

    /**
     * Success sets STATE_LOGINED, registers delivery receipts and calls onSuccess; each failure
     * code goes through loginFailed with a user-facing message. An unknown code does nothing.
     */
    private void handleActionCode(int actionType, CMChatListener.OnCMListener listener) {
        try {
            switch (actionType) {

            case LOGIN_SUCCESS:
                sLogger.d("#######loginSuccess####");
                CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_LOGINED);
                //注册消息发送回执通知包
                MessageService.getService().enableDeliverReceiptPacket();
                CMIMHelper.getCmAccountManager().getCurrentAccount();
                if(listener != null){
                    listener.onSuccess();
                }
                break;
            case LOGIN_FAILED_INVALID_USER:
                // Bad credentials are only blamed when the device reports a network; otherwise the
                // user is asked to check the connection.
                if (NetworkUtil.isNetworkConnected(CMIMHelper.getCmAccountManager().getApplicationContext())) {
                    loginFailed("用户名或密码错误，请重新填写", listener);
                } else {
                    loginFailed("连接服务器失败，请检查你的网络或稍后重试", listener);
                }
                break;

            case LOGIN_FAILED_TIMEOUT:
                loginFailed("登录超时", listener);
                break;

            case LOGIN_FAILED_CONNECT_CONNECTIONEXCEPTION:
            case LOGIN_FAILED_CONNECT_IOEXCEPTION:
            case LOGIN_FAILED_CONNECT_SMACKEXCEPTION:
                loginFailed("无法连接到服务器，请检查你的网络或稍后重试", listener);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Login() {

    }

    public static Login getInstance() {
        if (mLogin == null) {
            synchronized (Login.class) {
                if (mLogin == null) {
                    mLogin = new Login();
                }
            }
        }
        return mLogin;
    }


    /**
     * Invalid input fails at once through loginFailed; otherwise the work finishes on other
     * threads and the listener is called from there.
     */
    public void doLogin(final String userName,String passWord, final CMChatListener.OnCMListener listener){
        StringBuffer errorInfo = new StringBuffer();
        if (!checkLoginDataValidation(userName, passWord, errorInfo)) {
            loginFailed(errorInfo.toString(),listener);
            return;
        }
        // The lowercased name is what gets stored and later sent, so "Alice" and "alice" sign in
        // as the same user.
        String userNameStr = userName.toLowerCase();
        CMChatGlobalStorage.getInstance().setLoginUserName(userNameStr);
        CMChatGlobalStorage.getInstance().setLoginPassWord(passWord);
        // Credentials are stored before this check, so a repeat call during a running login starts
        // nothing and calls no listener. The running attempt reads them only at connection.login,
        // so it may use the newer values.
        if (CMChatGlobalStorage.getInstance().getLoginStatus() == EnumLoginStatus.STATE_LOGINING) {
            return;
        }
        // A failed configuration fetch goes straight to the listener without changing the login
        // status.
        if (SdkUtils.isAppkeyEnvironmentNeedChange()) {
            new GetServerConfigTask(new CMChatListener.OnCMListener(){

                @Override
                public void onSuccess() {
                    doXMPPLogin(listener);
                }

                @Override
                public void onFailed(String errorInfo) {
                    if (listener != null) {
                        listener.onFailed(errorInfo);
                    }
                }

            }).execute(CMChatConfig.ServerConfig.getServerConfigAddress());
        } else {
            // A cached port, anything but the -1 default, lets login start at once. Otherwise the
            // port lookup runs first, and login proceeds whatever value it reports.
            if (SDKSharedPreferences.getPort(-1) != -1) {
                doXMPPLogin(listener);
            } else {
                new GetPortTask(new CMChatListener.OnPortListener() {
                    
                    @Override
                    public void onResult(int port) {
                        doXMPPLogin(listener);
                        
                    }
                }).execute(CMChatConfig.ServerConfig.getPortAdapterAddress());
                
            }
        }
    }

    /**
     * Only the thread start is synchronized; the blocking connect and login run on the new thread.
     */
    private synchronized void doXMPPLogin(final CMChatListener.OnCMListener listener) {
        sLogger.d("doXMPPLogin");
        new Thread() {
            public void run() {
                doXMPPLoginServer(listener);
            }
        }.start();
    }

    /**
     * Synchronized on the instance, so two background attempts run one after the other.
     */
    private synchronized void doXMPPLoginServer(final CMChatListener.OnCMListener listener) {
        try {
            sLogger.d("xmpp begin to connect, waiting 3min later will timeout");
            CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_LOGINING);
            connectXMPPServer();
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            sLogger.d(CMChatGlobalStorage.getInstance().getLoginStatus()+"");
            // If loginFailed reset the status while connect was blocking, the attempt is abandoned
            // silently: the connection is closed and the listener is not called.
            if (CMChatGlobalStorage.getInstance().getLoginStatus() == EnumLoginStatus.STATE_NONE) {
                if (connection != null && connection.isConnected()) {
                    XMPPConnectionManager.getInstance().disconnect();
                }
                return;
            }
            if (connection == null) {
                sLogger.e("xmpp connect failue ，connection == null");
                handleActionCode(LOGIN_FAILED_TIMEOUT, listener);
                return;
            }
            sLogger.w("XMPP start to login======" + ",host:"
                    + CMChatConfig.ServerConfig.getIM_HOST() + ",user:"
                    + SdkUtils.getStringWithAppkey(CMChatGlobalStorage.getInstance().getLoginUserName()));
            // An already authenticated connection skips login and is reported as success.
            if (!connection.isAuthenticated()) {
                connection.login(SdkUtils.getStringWithAppkey(CMChatGlobalStorage.getInstance().getLoginUserName()),
                        CMChatGlobalStorage.getInstance().getLoginPassWord());
            }

            // The stored user name is replaced by the address derived from the server's JID, so
            // later reads see the server's form.
            SdkUtils.myJid = connection.getUser();
            CMChatGlobalStorage.getInstance().setLoginUserName(SdkUtils.getAddressFromString(SdkUtils.myJid, false));
            handleActionCode(LOGIN_SUCCESS, listener);
            sLogger.w("XMPP connect ok---done");

        } catch (SaslException e) {
            sLogger.e("xmpp connect failue ，SaslException, wrong username or password");
            dealException(e, LOGIN_FAILED_INVALID_USER, listener);
        } catch (IOException e) {
            sLogger.e("xmpp connect failue ，IOException");
            dealException(e, LOGIN_FAILED_CONNECT_IOEXCEPTION, listener);
        } catch (XMPPException e) {
            sLogger.e("xmpp connect failue ，XMPPException,saslError not authorized");
            dealException(e, LOGIN_FAILED_INVALID_USER, listener);
        } catch (SmackException.ConnectionException e) {
            sLogger.e("xmpp connect failue ，ConnectionException");
            dealException(e, LOGIN_FAILED_CONNECT_CONNECTIONEXCEPTION, listener);
            SDKSharedPreferences.deletePort();
        } catch (SmackException e) {
            sLogger.e("xmpp connect failue ，SmackException");
            dealException(e, LOGIN_FAILED_CONNECT_SMACKEXCEPTION, listener);
            SDKSharedPreferences.deletePort();
        }
    }


    /**
     * Creates the connection lazily from the configured host and port, returns early if it is
     * already connected, and otherwise connects. Failures arrive only as exceptions, never as
     * false.
     */
    private synchronized boolean connectXMPPServer() throws SmackException, IOException, XMPPException {
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (connection == null) {
            XMPPConnectionManager.getInstance().init(CMChatConfig.ServerConfig.getIM_HOST(),CMChatConfig.ServerConfig.getImPort());
            connection = XMPPConnectionManager.getInstance().getConnection();
        }
        if (connection.isConnected()) {
            return true;
        }
        sLogger.w("use port:" + CMChatConfig.ServerConfig.getImPort() + ",init done and connection.connect() begin");
        connection.connect();
        sLogger.d("connection.connect() success");
        sLogger.d("connectionID: "+connection.getConnectionID());
        sLogger.d("serviceName: "+connection.getServiceName());
        // A service named "im" gives the conference name "conference.im". MessageDelivery targets
        // xmppServiceName, so this must be set before receipts are enabled.
        CMChatConfig.ServerConfig.xmppServiceName = connection.getServiceName();
        CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference." + CMChatConfig.ServerConfig.xmppServiceName;
        return true;
    }



    private void dealException(Exception ex, int actionType, CMChatListener.OnCMListener listener) {
        if (ex != null) {
            ex.printStackTrace();
        }
        XMPPConnectionManager.getInstance().disconnect();
        handleActionCode(actionType, listener);
    }
    
    /**
     * Resetting to STATE_NONE lets doLogin start again and is the signal doXMPPLoginServer checks
     * after connecting.
     */
    private void loginFailed(String errorMsg, CMChatListener.OnCMListener listener) {
        CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_NONE);
        if (listener != null) {
            listener.onFailed(errorMsg);
        }
    }
    
    /**
     * The first failing check appends its message and returns false, so errorInfo holds at most
     * one message.
     */
    private boolean checkLoginDataValidation(String userName, String passwd, StringBuffer errorInfo) {
        if (TextUtils.isEmpty(userName)) {
            errorInfo.append("用户名不能为空！");
            return false;
        }
        if (TextUtils.isEmpty(passwd)) {
            errorInfo.append("密码不能为空！");
            return false;
        }
        if (!SdkUtils.checkUserName(userName)) {
            errorInfo.append(userName + "," + "用户名不合法，请重新输入");
            return false;
        }
        if (!SdkUtils.checkPassWord(passwd, false)) {
            errorInfo.append("密码不合法，请重新输入");
            return false;
        }
        return true;
    }

}
