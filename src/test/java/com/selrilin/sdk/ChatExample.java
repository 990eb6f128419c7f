/*
 * Runs the app flow end to end. It starts the local servers, registers alice and bob, initialises
 * the SDK, then logs in as alice, sends bob a text and a picture file, and logs out. It then logs
 * in as bob and waits for the offline messages to arrive. Each send blocks through
 * PrintingCallBack and Apps.await until the SDK answers, and results are printed rather than
 * asserted.
 */
package com.selrilin.sdk;

import android.os.Parcel;

import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.standin.StandInServers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an app that logs in as alice, sends bob a text and a picture, then logs in
 * as bob and prints what arrives. Run: mvn -B test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    /** Prints how a send ends. */
    static class PrintingCallBack extends CMChatListener.CMCallBack {
        /**
         * Set by both outcomes, so the wait ends on failure too. Volatile, so the test thread
         * polling in Apps.await sees the value written on the callback's thread.
         */
        volatile boolean done;

        public void onSuccess(CMMessage message) {
            System.out.println("sent, guid " + message.getGuid());
            done = true;
        }

        public void onError(CMMessage message, String error) {
            System.out.println("not sent: " + error);
            done = true;
        }

        public void onProgress(CMMessage message, int progress) {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    @Test
    public void run() throws Exception {
        StandInServers.start();
        // The nodes are written out in the user_123456ab form that Apps.node builds from the app
        // key.
        StandInServers.addAccount("alice_123456ab", "secret1", "Alice", null);
        StandInServers.addAccount("bob_123456ab", "secret2", "Bob", null);
        Apps.init();

        System.out.println("login alice: " + Apps.login("alice", "secret1"));
        // alice's listeners are registered after login and before any send, as the tests do.
        CMIMHelper.addListeners(new CMContactListener(), new Messages());
        send(new CMMessage(0, "bob", new TextMessageBody("Hello, Bob")));
        // The picture is placed in the temp directory, found through a throwaway temp file. The
        // fixed byte table below is written as its entire content.
        File picture = new File(File.createTempFile("example", "").getParentFile(), "hello.gif");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[] {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, 0, 0, 0, -1, -1, -1, 33, -7, 4, 1, 0, 0, 0, 0,
            44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59});
        out.close();
        send(new CMMessage(0, "bob", new ImageMessageBody(picture)));
        CMIMHelper.getCmAccountManager().doLogOut();

        System.out.println("login bob: " + Apps.login("bob", "secret2"));
        Messages arrived = new Messages();
        CMIMHelper.addListeners(new CMContactListener(), arrived);
        // several messages waited offline: the newest comes with their count, the rest is history
        CMMessage newest = (CMMessage) arrived.await("pull");
        // events.get(0) is the first event bob's recorder logged. The newest message is the
        // picture, sent last, so its body is cast to ImageMessageBody.
        System.out.println("arrived " + arrived.events.get(0) + ", newest from " + newest.getFrom() + ": "
                + ((ImageMessageBody) newest.getMessageBody()).getOriginalUri());
        CMIMHelper.getCmAccountManager().doLogOut();
    }

    /**
     * Sends the message and waits up to 20 seconds for either callback. A failed send is printed,
     * not thrown, so the example carries on.
     */
    private static void send(CMMessage message) throws Exception {
        final PrintingCallBack callBack = new PrintingCallBack();
        CMIMHelper.getCmMessageManager().sendMessage(message, callBack);
        Apps.await(new Callable<Boolean>() {
            public Boolean call() {
                return callBack.done;
            }
        });
    }
}
