/*
 * Fetches one-to-one or group chat history and read-receipt data from an HTTP history server, and
 * hands the results to caller-supplied callbacks. The public methods check their arguments, build
 * a JSON body with the current user, the target and paging fields, and start an asynchronous
 * HttpPostTask. When each task's onPostExecute runs, it checks the response code, parses the JSON
 * array of XML stanzas and reports success, an error or the end of history. The user name is taken
 * from SdkUtils.myJid, so that must be set before any request. One shared instance is created
 * lazily by getInstance.
 */
package com.selrilin.sdk.manager;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.MessageHistory;
import com.selrilin.sdk.utils.CMChatConstant.ErrorCode;
import com.selrilin.sdk.utils.HttpPostTask;
import com.selrilin.sdk.utils.MessageParserUtils;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 历史消息管理类（用于获取历史聊天记录和已读消息回执）
 */
public class HistoryMessageManager {

    /**
     * Shared by both request tasks, which log the request body and the raw response through it.
     */
    private MyLogger logger = MyLogger.getLogger("HistoryMessageManager");

    /**
     * Error code passed when the response body cannot be parsed; both callbacks receive it with a
     * response code of -1. These constants are not final, so any code can reassign them.
     */
    public static int ERROR_DATA_RESOLVE = 1;
    /**
     * Error code given to AckMessageCallback when the HTTP status is not 200; history requests use
     * ErrorCode.ERROR_MSG_HISTORY_RESPONSECODE_NOT_OK instead.
     */
    public static int ERROR_RESPONSE = 0;

    static private final int MAXNUMBERS = 10;
    static private final int DEFAULTNUMBERS = 100;

    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed instance to
     * other threads.
     */
    private volatile static HistoryMessageManager hisMsgManger = null;

    private HistoryMessageManager() {
    }

    /**
     * 单例模式-双重检查锁
     *
     * @return
     */
    protected static HistoryMessageManager getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating one.
        if (hisMsgManger == null) {
            synchronized (HistoryMessageManager.class) {
                if (hisMsgManger == null) {
                    hisMsgManger = new HistoryMessageManager();
                }
            }
        }
        return hisMsgManger;
    }


    /**
     * 获取单聊历史聊天记录
     *
     * @param msgHistory
     * @param callback
     */
    public void getChatMessages(MessageHistory msgHistory, HistoryMessageCallback callback) {
        // A null message history, target name or callback fails at once with NullPointerException,
        // before any request; a non-positive count is reported later through the callback instead.
        if (msgHistory == null || msgHistory.getTargetUserName() == null || callback == null) {
            throw new NullPointerException();
        }
        // One-to-one targets must pass SdkUtils.checkUserName, while group targets only need to be
        // non-blank after trimming.
        if (!SdkUtils.checkUserName(msgHistory.getTargetUserName())) {
            throw new IllegalArgumentException("targetUserName illegal");
        }
        // Type 0 selects the one-to-one history address and the "to" field.
        getHistoryMessage(0, msgHistory, callback);
    }

    /**
     * 获得群历史聊天记录
     *
     * @param msgHistory
     * @param callback
     */
    public void getGroupChatMessages(MessageHistory msgHistory, HistoryMessageCallback callback) {
        if (msgHistory == null || msgHistory.getTargetUserName() == null || callback == null) {
            throw new NullPointerException();
        }
        if (TextUtils.isEmpty(msgHistory.getTargetUserName().trim())) {
            throw new IllegalArgumentException("targetUserName illegal");
        }
        // Type 1 selects the group history address and the "group" field.
        getHistoryMessage(1, msgHistory, callback);
    }

    /**
     * 获得历史聊天记录
     */
    private void getHistoryMessage(int msgType, MessageHistory msgHistory, HistoryMessageCallback callback) {
        // 拼合appkey
        String target = SdkUtils.getStringWithAppkey(msgHistory.getTargetUserName());
        // 检查请求拉取漫游消息的记录条数
        if (msgHistory.getCount() <= 0) {
            // A count of zero or less ends here with ERROR_MSG_HISTORY_COUNT_ILLEGAL (3000) and
            // response code -1, and no request is made.
            callback.Error(ErrorCode.ERROR_MSG_HISTORY_COUNT_ILLEGAL, -1);
            return;
        }
        // Keeps the part of the current JID before "@" plus the XMPP service name; if the JID does
        // not contain that exact text, the whole JID is sent.
        String user = SdkUtils.myJid.split("@" + CMChatConfig.ServerConfig.xmppServiceName)[0];
        // 创建异步请求任务
        RequestHistoryMsg requestHistoryMsg = new RequestHistoryMsg(callback);
        // 拼合请求
        String url = CMChatConfig.ServerConfig.getHistoryServerAddress(msgType);
        // 创建所需传输的JsonObject
        JSONObject requestJSON = new JSONObject();
        // A JSONException here is only printed: no request starts and the callback is not called.
        try {
            if (msgType == 0) {
                requestJSON.put("to", target);
            } else if (msgType == 1) {
                requestJSON.put("group", target);
            }
            requestJSON.put("from", user);
            // Begin and end guids are sent only when positive, so 0 or a negative value leaves
            // that bound open.
            if (msgHistory.getBeginGuid() > 0) {
                requestJSON.put("begin", msgHistory.getBeginGuid());
            }
            if (msgHistory.getEndGuid() > 0) {
                requestJSON.put("end", msgHistory.getEndGuid());
            }
            requestJSON.put("limit", msgHistory.getCount());
            // Inverse sends direction "1", otherwise "0"; includebegin is added only when include
            // is set, and is otherwise absent rather than "0".
            requestJSON.put("direction", msgHistory.isInverse() ? "1" : "0");
            if (msgHistory.isInclude()) {
                requestJSON.put("includebegin", "1");
            }
            requestHistoryMsg.addJsonEntity(requestJSON.toString());
            // 设置请求头
            requestHistoryMsg.addHeadValuePair("Content-Type", "application/json");
            logger.i("url:" + url + "," + requestJSON.toString());
            // An empty address skips the request without invoking the callback.
            if (!TextUtils.isEmpty(url)) {
                requestHistoryMsg.execute(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a completed request, Success receives a non-empty list, Error receives a code with the
     * HTTP status or -1, and RequestedAll signals that no more messages are available.
     */
    public interface HistoryMessageCallback {
        void Success(List<CMMessage> messages);

        void Error(int errorCode, int errorResponseCode);

        void RequestedAll();
    }

    /**
     * Holds the callback for one request; each call to getHistoryMessage creates a new task.
     */
    private class RequestHistoryMsg extends HttpPostTask {
        private HistoryMessageCallback callback;

        public RequestHistoryMsg(HistoryMessageCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            logger.i("getResponseCode():" + getResponseCode() + "," + "返回结果：" + result);
            // Any status other than 200 reports code 3001 together with the actual status.
            if (getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.Error(ErrorCode.ERROR_MSG_HISTORY_RESPONSECODE_NOT_OK, getResponseCode());
                return;
            }
            // 没有更多消息了
            if (getResponseCode() == HttpURLConnection.HTTP_OK && result.equals("[]")) {
                // Only a body of exactly "[]" ends here; other empty forms such as "[ ]" fall
                // through, parse to an empty list and reach RequestedAll further down.
                callback.RequestedAll();
                return;
            }
            List<CMMessage> list = new ArrayList<CMMessage>();
            try {
                // Each array element is one message XML string, and elements that parse to null
                // are dropped: a page of three where one fails gives a list of two.
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // 解析消息xml
                    CMMessage msg = MessageParserUtils.resovleMessageXML(jsonArray.get(i).toString());
                    if (msg != null) {
                        list.add(msg);
                    }
                }
                // If every element was dropped, the caller gets RequestedAll, not an empty
                // Success.
                if (list.size() > 0) {
                    callback.Success(list);
                } else {
                    callback.RequestedAll();
                }
            } catch (Exception e) {
                // Any exception raised in the try block, including one from the callback itself,
                // reports ERROR_DATA_RESOLVE with -1.
                e.printStackTrace();
                callback.Error(ERROR_DATA_RESOLVE, -1);
            }
        }
    }


    /**
     * 获取已读回执
     *
     * @param fromUserName
     * @param callback     fromUserName==null,则不限定对方用户
     */
    public void getAckMessages(String fromUserName, AckMessageCallback callback) {
        // Only the callback is required; a null fromUserName leaves out the "to" field.
        if (callback == null) {
            throw new NullPointerException();
        }
        // 拼合所需传输的userName
        String userName = SdkUtils.myJid.split("@" + CMChatConfig.ServerConfig.xmppServiceName)[0];
        // 拼合请求
        String url = CMChatConfig.ServerConfig.getHistoryServerAddress(-1);
        // 创建异步请求任务
        RequestAckMessage request = new RequestAckMessage(callback);
        // The body carries "from" with the current user name and, only when a peer is given, "to"
        // with that name joined to the appkey.
        JSONObject requestJSON = new JSONObject();

        try {
            requestJSON.put("from", userName);
            if (fromUserName != null) {
                if (!SdkUtils.checkUserName(fromUserName)) {
                    // This exception is not caught by the JSONException handler, so an invalid
                    // peer name reaches the caller before any request starts.
                    throw new IllegalArgumentException(fromUserName + "，输入用户名不合法");
                }
                requestJSON.put("to", SdkUtils.getStringWithAppkey(fromUserName));
            }
            request.addJsonEntity(requestJSON.toString());
            // 添加请求头
            request.addHeadValuePair("Content-Type", "application/json");
            logger.i("url:" + url + "," + requestJSON.toString());
            // Address -1 selects the receipt endpoint; an empty address again means no request and
            // no callback.
            if (!TextUtils.isEmpty(url)) {
                request.execute(url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects read receipts from the response into a map from sender address to the largest
     * receipt guid seen.
     */
    class RequestAckMessage extends HttpPostTask {
        private AckMessageCallback callback;

        public RequestAckMessage(AckMessageCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            logger.i("返回结果：" + result + ",响应码：" + getResponseCode());
            // Any non-200 status reports ERROR_RESPONSE (0) with the actual status.
            if (getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.Error(ERROR_RESPONSE, getResponseCode());
                return;
            }
            // LinkedHashMap keeps senders in the order they first appear in the response.
            HashMap<String, Long> hashMap = new LinkedHashMap<String, Long>();
            try {
                JSONArray jsonArray = new JSONArray(result);
                // An empty array is a normal result: Success is called with an empty map.
                if (jsonArray.length() <= 0) {
                    callback.Success(hashMap);
                } else {
                    // 解析xml
                    try {
                        // Each array element is its own XML document and gets a fresh pull parser
                        // with namespace processing turned on.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // 创建Pull解析器
                            XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
                            // 设置解析器以为支持命名控件
                            pullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                            // 设置要解析的xml数据
                            pullParser.setInput(new StringReader(jsonArray.get(i).toString()));
                            // 开始解析
                            int eventType = pullParser.getEventType();
                            // 判断事件类型，未到文档结束
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    // Each message element is handed to Smack's parser, and its
                                    // received extension in the urn:xmpp:receipts namespace is
                                    // read as a DeliveryReceipt.
                                    if (pullParser.getName().equals("message")) {
                                        Message message = PacketParserUtils.parseMessage(pullParser);
                                        String from = SdkUtils.getAddressFromString(message.getFrom(), false);
                                        DeliveryReceipt receipt = (DeliveryReceipt) message.getExtension("received", "urn:xmpp:receipts");
                                        // 回执已读
                                        if (receipt.getReceiptType().equals("readed")) {
                                            // 留下最大的guid
                                            if (hashMap.get(from) == null || hashMap.get(from) < new Long(receipt.getGuid())) {
                                                // Only "readed" receipts count, and a sender's entry
                                                // is replaced only by a larger guid: with 5 stored,
                                                // a receipt of 3 is ignored and one of 8 replaces
                                                // it.
                                                hashMap.put(from, new Long(receipt.getGuid()));
                                            }
                                        }
                                    }
                                }
                                // 解析下一个
                                eventType = pullParser.next();
                            }
                        }
                        // Success is called once, after all elements are parsed, with the full
                        // map.
                        callback.Success(hashMap);
                    } catch (Exception e) {
                        // A failure inside the XML loop reports ERROR_DATA_RESOLVE and -1 before
                        // any partial map is delivered.
                        e.printStackTrace();
                        callback.Error(ERROR_DATA_RESOLVE, -1);
                    }
                }
            } catch (JSONException e) {
                // Reached when the body is not a JSON array.
                e.printStackTrace();
                callback.Error(ERROR_DATA_RESOLVE, -1);
            }
        }
    }

    /**
     * Success gets a map from sender address to the largest read guid; Error gets one of this
     * class's error constants and the HTTP status or -1.
     */
    public interface AckMessageCallback {
        void Success(HashMap<String, Long> hashMap);

        void Error(int errorCode, int errorResponseCode);
    }

}
