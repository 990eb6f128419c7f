/*
 * Static entry point of the SDK. It hands out the package's manager singletons, registers the
 * contact and message callbacks through SdkUtils, and resets the reconnection attempt count.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.ReconnectionManager;

/**
 * 对外接口类
 */

public class CMIMHelper {

    public static CMAccountManager getCmAccountManager() {
        return CMAccountManager.getInstance();
    }

    public static CMMessageManager getCmMessageManager() {
        return CMMessageManager.getInstance();
    }

    public static CMContactManager getCmContactManager() {
        return CMContactManager.getInstance();
    }

    /**
     * Gives outside code access to CMGroupManager's protected getInstance, which it cannot call
     * from another package.
     */
    public static CMGroupManager getCmGroupManager() {
        return CMGroupManager.getInstance();
    }

    public static HistoryMessageManager getHistoryMessageManager() {
        return HistoryMessageManager.getInstance();
    }

    public static void addListeners(CMContactListener contactListener, CMChatListener.CMMessageReceivedCallBack messageReceivedListener) throws NullPointerException {
        SdkUtils.addListeners(contactListener, messageReceivedListener);
    }
    public static void resetAttempts(){
        // Delegates to Smack's ReconnectionManager, resetting its count of reconnection attempts.
        ReconnectionManager.resetAttempts();
    }
}
