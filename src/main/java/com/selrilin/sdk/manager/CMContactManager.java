/*
 * Keeps one shared contact manager, built lazily and dropped by destory(), that holds the app's
 * contact listener and reads the logged-in user's profile. getLoginedUserInfo sends a registration
 * GET query on the current connection, takes the name and phone from the reply, and builds a
 * CMContact. It returns null when not authenticated or on any exception.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * 好友管理类
 */
public class CMContactManager {

    private static final MyLogger sLogger = MyLogger.getLogger("CMContactManager");

    private static CMContactManager mInstance = null;

    /**
     * Null until setCMContactListener runs, so code reading it must handle null.
     */
    private CMContactListener mContactListener = null;

    private CMContactManager() {
    }

    /**
     * Created lazily; destory() drops it, so the next call builds a new one.
     */
    protected static CMContactManager getInstance() {
        // The outer check skips the lock once an instance exists, and the inner check keeps two
        // threads that both saw null from building two.
        if (mInstance == null) {
            synchronized (CMContactManager.class) {
                if (mInstance == null) {
                    mInstance = new CMContactManager();
                }
            }
        }
        return mInstance;
    }

    public CMContactListener getCMContactListener() {
        return mContactListener;
    }

    public void setCMContactListener(CMContactListener contactListener) {
        mContactListener = contactListener;
    }

    /**
     * The logged-in account as the server registered it (jabber:iq:register), or null when not
     * logged in or the server does not answer.
     */
    public CMContact getLoginedUserInfo() {
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return null;
        }
        try {
            // A null answer or a parse error is caught below and gives null.
            IQ answer = connection.request(IQ.create(IQ.Type.GET, null, "<query xmlns=\"jabber:iq:register\"/>"));
            XmlPullParser parser = PacketParserUtils.newParser(answer.getChildElementXML());
            String nickName = null;
            String phone = null;
            // Walks each event of the reply. A tag that is missing leaves its value null, and a
            // repeated tag keeps its last text.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "name".equals(parser.getName())) {
                    nickName = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "phone".equals(parser.getName())) {
                    phone = parser.nextText();
                }
            }
            return new CMContact(SdkUtils.getAddressFromString(connection.getUser(), false), nickName, phone);
        } catch (Exception e) {
            sLogger.e("getLoginedUserInfo failed: " + e);
            return null;
        }
    }

    public void destory() {
        // The listener set on the dropped instance goes with it, so the next instance starts with
        // none.
        mInstance = null;
    }
}
