package com.selrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.standin.StandInServers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/** What the tests do as an app: start the stand-ins, init the SDK, log in, wait for callbacks. */
final class Apps {
    static final String APP_KEY = "123456ab";

    private Apps() {
    }

    static void init() throws Exception {
        StandInServers.start();
        CMIMHelper.getCmAccountManager().init(RuntimeEnvironment.getApplication(), APP_KEY);
        CMChatConfig.ServerConfig.setAdapterHost("127.0.0.1");
    }

    /** The server's account node of a user name. */
    static String node(String user) {
        return user + "_" + APP_KEY;
    }

    /** Idles the main looper until the condition holds, for 20 seconds at most. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** An OnCMListener that records its outcome: "ok" or the failure message. */
    static final class Outcome implements CMChatListener.OnCMListener {
        volatile String result;

        public void onSuccess() {
            result = "ok";
        }

        public void onFailed(String msg) {
            result = msg;
        }

        String get() throws Exception {
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return result != null;
                }
            });
            return result;
        }
    }

    /** Logs out, logs in as user (password "secret1"), adds the listeners and returns what they are told. */
    static Messages listenAs(String user) throws Exception {
        CMIMHelper.getCmAccountManager().doLogOut();
        assertEquals("ok", login(user, "secret1"));
        Messages messages = new Messages();
        CMIMHelper.addListeners(new CMContactListener(), messages);
        return messages;
    }

    /** A send callback that records the progress, then "ok" or the error. */
    static final class Sending extends CMChatListener.CMCallBack {
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        volatile String result;

        public void onSuccess(CMMessage message) {
            result = "ok";
        }

        public void onError(CMMessage message, String error) {
            result = error;
        }

        public void onProgress(CMMessage message, int value) {
            progress.add(value);
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }

        String get() throws Exception {
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return result != null;
                }
            });
            return result;
        }
    }

    /** Sends the message and returns how the send ended. */
    static String send(CMMessage message) throws Exception {
        Sending sending = new Sending();
        CMIMHelper.getCmMessageManager().sendMessage(message, sending);
        return sending.get();
    }

    static String login(String user, String password) throws Exception {
        Outcome outcome = new Outcome();
        CMIMHelper.getCmAccountManager().doLogin(user, password, outcome);
        return outcome.get();
    }
}
