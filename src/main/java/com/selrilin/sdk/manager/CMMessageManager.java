/*
 * Sends one-to-one, group and multi-recipient messages over a Smack XMPP connection, uploading
 * media over HTTP first where the content type needs a file, and registers the listener for
 * incoming messages. Public entry points validate the message, then doSendMessage routes by
 * content type to a per-type method. File-backed types run FileUploadAsyncTask, whose server links
 * become a FileMessageExtention stored on the message before it joins the plain path.
 * doSubmitMessageToExecutor then queues a background sender chosen by chat type; each sender
 * builds the stanza, waits up to 10 s for a reply and retries up to 15 times, 20 s apart. Every
 * send and upload loop polls the done flag, which stopResendMessage and release set, and the chats
 * and mucs caches are shared between callers and pool threads.
 */
package com.selrilin.sdk.manager;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.BizMessageBody;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.ProgressListener;
import com.selrilin.sdk.entity.ProgressOutHttpEntity;
import com.selrilin.sdk.entity.messagebody.AtTextMessageBody;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.LocationMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.RichTextMessageBody;
import com.selrilin.sdk.entity.messagebody.SMSMessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.entity.messagebody.VideoMessageBody;
import com.selrilin.sdk.entity.messagebody.VoiceMailMessageBody;
import com.selrilin.sdk.extentions.AtMessageExtention;
import com.selrilin.sdk.extentions.DeliveryReceiptRequestAndType;
import com.selrilin.sdk.extentions.ExtraMessageData;
import com.selrilin.sdk.extentions.FileMessageExtention;
import com.selrilin.sdk.extentions.MessageBizExtention;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.DeliveryReceiptFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.address.packet.MultipleAddresses;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.json.JSONException;
import org.json.JSONObject;

public class CMMessageManager {
    private static final MyLogger logger = MyLogger.getLogger("CMMessageManager");
    /**
     * Attribute key under which a CMMessage holds its FileMessageExtention; forwardMessage and
     * onPostExecute store it, and both packet builders read it back.
     */
    private static final String EXTENTION_FILEMESSAGE = "fileMessageExtention";
    /**
     * Pool size; this one pool runs receipt-waiting sends, uploads and read acks, so five long
     * retry loops at once occupy every thread and later work waits in the queue.
     */
    private static final int THREAD_NUMBER_IN_POOLS = 5;
    /**
     * Milliseconds each attempt waits for a matching reply before nextResultOrThrow gives up and
     * the attempt counts as failed.
     */
    private static final int CUSTOMDEFAULTPACKETREPLYTIMEOUT = 10 * 1000;
    /**
     * Attempt budget per message in the send loops and per file in the upload loop before the
     * caller gets an error.
     */
    private static final int CUSTOM_DEFAULT_TRY_TIMES = 15;
    /**
     * With 15 attempts a send can pause 14 times: 14 × 20 s = 280 s of sleep, plus up to 15 × 10 s
     * of reply waits while connected.
     */
    private static final int CUSTOM_DEFAULT_TRY_TIME_SPAN = 20 * 1000;//消息重发时自定义重发间隔
    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private volatile static CMMessageManager mInstance = null;
    /**
     * chats is keyed by bare address, and mucs by group id without the domain. Both are shared
     * with the pool threads.
     */
    private Map<String, Chat> chats = Collections.synchronizedMap(new HashMap<String, Chat>());
    private Map<String, MultiUserChat> mucs = Collections.synchronizedMap(new HashMap<String, MultiUserChat>());
    private ExecutorService executorService;
    /**
     * Starts false in every new instance; once set, every retry loop in this instance exits at its
     * next check. Read and written only through the synchronized accessors.
     */
    private boolean done = false;
    /**
     * Listener from the latest addMessageListener call, kept so it can be removed from the
     * connection later.
     */
    private CMPacketListener cmPacketListener;

    protected static CMMessageManager getInstance() {
        // The unlocked check skips locking once the instance exists; the second check inside the
        // lock keeps two racing threads from each building one.
        if (mInstance == null) {
            synchronized (CMMessageManager.class) {
                if (mInstance == null) {
                    mInstance = new CMMessageManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Order matters: caches are emptied, loops are told to stop, the pool stops taking new tasks
     * (tasks already queued still run), the listener is detached, and the singleton is dropped.
     */
    protected void release() {
        if (chats != null) {
            chats.clear();
        }
        if (mucs != null) {
            mucs.clear();
        }
        // Set before the pool shuts down so running send and upload loops leave at their next
        // check rather than sleeping through more attempts.
        stopResendMessage();
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }

        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (connection != null) {
            if (cmPacketListener != null) {
                connection.removePacketListener(cmPacketListener);
            }
        }

        // The next getInstance builds a new manager with a fresh pool and done back at false,
        // since this one's pool is shut down and its flag stays set.
        mInstance = null;
    }

    /**
     * Throws on a null callback; with no connection it returns without registering anything. Each
     * call replaces the listener of the call before, held in cmPacketListener, which release removes.
     */
    public void addMessageListener(CMChatListener.CMMessageReceivedCallBack messageReceivedCallBack) {
        if (messageReceivedCallBack == null) {
            throw new NullPointerException();
        }
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (connection == null) {
            return;
        }
        final PacketFilter filterChat = new MessageTypeFilter(Message.Type.chat);
        final PacketFilter filterGroup = new MessageTypeFilter(Message.Type.groupchat);
        final PacketFilter filterNormal = new MessageTypeFilter(Message.Type.normal);

        // Only message stanzas of type chat, groupchat or normal reach the listener; other message
        // types are filtered out.
        PacketFilter filter = new OrFilter(filterGroup, filterChat, filterNormal);
        // Detaching the previous listener first keeps just one active, so each incoming message
        // reaches a single callback.
        if (cmPacketListener != null) {
            connection.removePacketListener(cmPacketListener);
        }
        cmPacketListener = new CMPacketListener(messageReceivedCallBack);
        logger.e("addPacketListener 加入监听");
        connection.addPacketListener(cmPacketListener, filter);

    }

    private CMMessageManager() {
        // Created once per instance; after release shuts it down, submit would throw
        // RejectedExecutionException, which is why release also drops the singleton.
        executorService = Executors.newFixedThreadPool(THREAD_NUMBER_IN_POOLS);
    }

    /**
     * 检查消息类型，然后发送消息
     * @param message
     * @param callBack
     */
    private void doSendMessage(CMMessage message, CMChatListener.CallBack callBack) {
        // An invalid chat type or recipient is reported through onError here, before any
        // type-specific check runs.
        if (!checkChatType(message, callBack)) return;
        logger.w("doSendMessage");
        // Routing: 2 to sendMessageAudio, 4 to sendMessageVideo, 1 and -1 to sendMessagePic, 0, 3
        // and 5 to sendMessageText, 6 to sendMessageFile, 8 to sendMessageSMS, 9 to
        // sendMessageVoiceMail, 10 to sendMessageLocation, 11 to sendMessageATText, 13 to
        // sendMessageRichText. Any other value matches no case, so nothing is sent and no callback
        // fires.
        switch (message.getContentType()) {
            case 2:
                sendMessageAudio(message, callBack);
                break;
            case 4:
                sendMessageVideo(message, callBack);
                break;
            case 1:
                sendMessagePic(message, callBack);
                break;
            case 0:
            case 3:
            case 5:
                sendMessageText(message, callBack);
                break;
            case 6:
                sendMessageFile(message, callBack);
                break;
            case 8:
                sendMessageSMS(message, callBack);
                break;
            case 9:
                sendMessageVoiceMail(message, callBack);
                break;
            case 10:
                sendMessageLocation(message, callBack);
                break;
            case -1:
                sendMessagePic(message, callBack);
                break;
            case 11:
                sendMessageATText(message, callBack);
                break;
            case 13:
                sendMessageRichText(message, callBack);
                break;
        }
    }

    /**
     * 将本地文件消息转换为FileMessageExtention对象
     * @param contentType
     * @param fileMessageBody
     * @return
     */
    private FileMessageExtention buildForwardFileMessageExtention(int contentType, FileMessageBody fileMessageBody) {
        // Copies links and metadata already present on the body, so forwarding never uploads.
        // Checks run from the specific body types down to FileMessageBody, which takes whatever no
        // earlier check matched.
        FileMessageExtention fileMessageExtention = new FileMessageExtention(fileMessageBody.getFileName(), contentType);
        if (fileMessageBody instanceof AudioMessageBody) {
            fileMessageExtention.setDuration(((AudioMessageBody) fileMessageBody).getDuration());
            fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
            fileMessageExtention.setOriginal_link(fileMessageBody.getOriginalUri());
        } else if (fileMessageBody instanceof ImageMessageBody) {
            fileMessageExtention.setOriginal_link(fileMessageBody.getOriginalUri());
            fileMessageExtention.setMiddle_link(((ImageMessageBody) fileMessageBody).getMiddleUri());
            fileMessageExtention.setSmall_link(((ImageMessageBody) fileMessageBody).getSmallUri());
            fileMessageExtention.setWidth(((ImageMessageBody) fileMessageBody).getWidth());
            fileMessageExtention.setHeight(((ImageMessageBody) fileMessageBody).getHeight());
            fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
        } else if (fileMessageBody instanceof VideoMessageBody) {
            fileMessageExtention.setOriginal_link(fileMessageBody.getOriginalUri());
            // The video thumbnail URL travels in the middle-link slot, the same slot
            // buildFileMessageExtention fills from the server's middle_link.
            fileMessageExtention.setMiddle_link(((VideoMessageBody) fileMessageBody).getThumbnailUrl());
            fileMessageExtention.setDuration(((VideoMessageBody) fileMessageBody).getDuration());
            fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
        } else if (fileMessageBody instanceof VoiceMailMessageBody) {
            fileMessageExtention.setDuration(((VoiceMailMessageBody) fileMessageBody).getDuration());
            fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
            fileMessageExtention.setOriginal_link(fileMessageBody.getOriginalUri());
        } else if (fileMessageBody instanceof LocationMessageBody) {
            // Location bodies carry coordinates, address text and image size next to the image
            // link.
            fileMessageExtention.setLatitude(((LocationMessageBody) fileMessageBody).getLatitude());
            fileMessageExtention.setLongitude(((LocationMessageBody) fileMessageBody).getLongitude());
            fileMessageExtention.setLocationDesc(((LocationMessageBody) fileMessageBody).getAddress());
            fileMessageExtention.setWidth(((LocationMessageBody) fileMessageBody).getWidth());
            fileMessageExtention.setHeight(((LocationMessageBody) fileMessageBody).getHeight());
            fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
            fileMessageExtention.setOriginal_link(fileMessageBody.getOriginalUri());
        } else if (fileMessageBody instanceof FileMessageBody) {
            fileMessageExtention.setOriginal_link(fileMessageBody.getOriginalUri());
            fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
        }
        return fileMessageExtention;
    }

    /**
     * 转发消息，该消息可重新定义消息类型
     * @param chatType
     * @param to
     * @param forwardMessageBody
     * @param extra
     * @param cmCallBack
     */
    public void forwardMessage(int chatType, String to, MessageBody forwardMessageBody, String extra, CMChatListener.CMCallBack cmCallBack) {
        // Null recipient, body or callback throws at once, before checkChatType can report
        // anything through the callback.
        if (to == null || forwardMessageBody == null || cmCallBack == null) {
            throw new NullPointerException();
        }
        CMMessage message = new CMMessage(chatType, to, forwardMessageBody);
        if (!checkChatType(message, cmCallBack)) return;
        message.setExtra(extra);
        //根据消息类型校验参数是否合理
        switch (message.getContentType()) {
            case 10:
                LocationMessageBody locationMessageBody = (LocationMessageBody) forwardMessageBody;
                if (locationMessageBody.getOriginalUri() == null || locationMessageBody.getAddress() == null) {
                    throw new NullPointerException();
                }
                break;
            case 11:
                // Content type 11 cannot be forwarded at all.
                throw new UnsupportedOperationException();
            case 13:
                RichTextMessageBody richTextMessageBody = (RichTextMessageBody) forwardMessageBody;
                if (richTextMessageBody.getTitle() == null || richTextMessageBody.getWebSite() == null) {
                    throw new NullPointerException();
                }
                break;
            case 2:
                AudioMessageBody audioMessageBody = (AudioMessageBody) forwardMessageBody;
                if (audioMessageBody.getOriginalUri() == null) {
                    throw new NullPointerException();
                }
                break;
            case 4:
                VideoMessageBody videoMessageBody = (VideoMessageBody) forwardMessageBody;
                if (videoMessageBody.getFileName() == null || videoMessageBody.getOriginalUri() == null || videoMessageBody.getThumbnailUrl() == null) {
                    throw new NullPointerException();
                }
                break;
            case 6:
                FileMessageBody fileMessageBody = (FileMessageBody) forwardMessageBody;
                if (fileMessageBody.getOriginalUri() == null || fileMessageBody.getFileName() == null) {
                    throw new NullPointerException();
                }
                break;
            case 1:
                ImageMessageBody imageMessageBody = (ImageMessageBody) forwardMessageBody;
                if (imageMessageBody.getOriginalUri() == null || imageMessageBody.getMiddleUri() == null || imageMessageBody.getSmallUri() == null) {
                    throw new NullPointerException();
                }
                // The suffix test ignores case: a link ending in ".GIF" switches the type to -1
                // while ".png" stays 1, and the extension built below then carries -1.
                if (imageMessageBody.getOriginalUri().toLowerCase().endsWith(".gif")) {
                    message.setContentType(-1);
                }
                break;
        }

        //根据消息类型添加拓展字段FileMessageExtention
        if (forwardMessageBody instanceof FileMessageBody) {
            message.setAttribute(EXTENTION_FILEMESSAGE, buildForwardFileMessageExtention(message.getContentType(), (FileMessageBody) forwardMessageBody));
        }


        doSubmitMessageToExecutor(message, cmCallBack);

    }

    /**
     * 发消息
     * @param message
     * @param cmCallBack 回调处理
     */
    public void sendMessage(CMMessage message, CMChatListener.CMCallBack cmCallBack) {
        // A null message or body throws from the getters before this check; once these three are
        // present, every later problem is reported through the callback.
        String to = message.getTo();
        if (cmCallBack == null || to == null || message.getMessageBody().getContent() == null) {
            throw new NullPointerException("Parameter cannot be null");
        }
        doSendMessage(message, cmCallBack);
    }

    /**
     * 单聊回执
     * @param message
     * @param onCMListener
     */
    public void sendMessage(AckMessage message, CMChatListener.OnCMListener onCMListener) {
        if (message == null) {
            throw new NullPointerException();
        }
        // An invalid recipient is reported on the calling thread; only valid acks reach the pool.
        if (!SdkUtils.checkUserName(message.getTo())) {
            onCMListener.onFailed(message.getTo() + "," + "用户名不合法，请重新输入");
            return;
        }
        // The ack is a chat stanza addressed through SdkUtils.getJidWithServiceName with false,
        // carrying a DeliveryReceipt of kind "readed" and the acknowledged message's guid.
        final Message msg = new Message(SdkUtils.getJidWithServiceName(message.getTo(), false), Message.Type.chat);

        DeliveryReceipt deliveryReceipt = new DeliveryReceipt("readed", message.getGuid(), null);

        msg.addExtension(deliveryReceipt);
        submitMessage(msg, onCMListener);
    }

    private void submitMessage(final Message msg, final CMChatListener.OnCMListener callback) {
        // Sends once on a pool thread: onSuccess means sendPacket returned, with no wait for any
        // reply and no retry; a missing or closed connection reports onFailed.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                XMPPConnectionManager connectionManager = XMPPConnectionManager.getInstance();
                XMPPConnection connection = connectionManager.getConnection();
                if (connection == null || !connection.isConnected()) {
                    if (callback != null) {
                        callback.onFailed("消息报文发送失败");
                    }
                    return;
                }

                try {
                    connection.sendPacket(msg);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailed("消息报文发送失败");
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    private void sendMessageATText(CMMessage message, CMChatListener.CallBack callBack) {
        // Only chat type 1 accepts at-text; the -1 progress fires on the caller's thread before
        // the group send is queued.
        if (message.getChatType() == 1) {
            callBack.onProgress(message, -1);
            submitGroupChatMessage(message, callBack);
        } else {
            callBack.onError(message, "传入会话类型参数错误，仅能为群聊");
        }
    }

    private void sendMessageText(CMMessage message, CMChatListener.CallBack callBack) {
        // Plain types need no upload and go straight to the chat-type router.
        doSubmitMessageToExecutor(message, callBack);
    }

    private void sendMessageRichText(CMMessage message, CMChatListener.CallBack callBack) {
        // Title and website are required as in forwardMessage; a missing one throws instead of
        // reaching the callback.
        RichTextMessageBody richTextMessageBody = (RichTextMessageBody) message.getMessageBody();
        if (richTextMessageBody.getTitle() == null || richTextMessageBody.getWebSite() == null) {
            throw new NullPointerException();
        }
        doSubmitMessageToExecutor(message, callBack);

    }

    private void sendMessageSMS(CMMessage message, CMChatListener.CallBack callBack) {
        // The limit counts Java chars, so 1000 passes and 1001 throws; null content would already
        // have thrown in sendMessage.
        if (message.getMessageBody().getContent().length() > 1000) {
            throw new IllegalArgumentException("发送短信文本字数太长，最多1000字");
        }
        // SMS accepts chat types 0 and 2; type 1 passes checkChatType but is rejected here through
        // onError.
        if (message.getChatType() == 0) {
            callBack.onProgress(message, -1);
            submitChatMessage(message, callBack);
        } else if (message.getChatType() == 2) {
            callBack.onProgress(message, -1);
            submitMutilChatMessage(message, callBack);
        } else {
            callBack.onError(message, "传入会话类型参数错误，仅能传入单聊");
        }
    }

    /**
     * 后台发送消息
     * @param message
     * @param callBack
     */
    private void sendPacketMessageInBackGround(CMMessage message, CMChatListener.CallBack callBack) {
        // The stanza is built once, so every retry resends the same packet ID, the one the receipt
        // filter waits for.
        Message packetMessage = composeMutilOrChatMessage(message);
        int currentTime = 0;

        //定义int型currentTime，录循环失败次数，失败大于一定次数后直接退出循环，返回给客户端“消息报文发送失败”
        //每间隔一定长度时间重新检查连接，用Thread.sleep实现
        while (isResendMessageAllowed()) {
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            // A null connection ends the send at once, while a present but disconnected or
            // unauthenticated one only skips this attempt and still counts toward the 15.
            if (connection == null) {
                callBack.onError(message, "not connected");
                return;
            }
            logger.w("sendPacketMessageInBackGround");
            if (connection.isConnected() && connection.isAuthenticated()) {
                PacketCollector collector = null;
                try {
                    // Registering the collector before sending keeps a fast receipt from being
                    // missed; it matches a Message carrying a received extension in
                    // urn:xmpp:receipts for this packet ID.
                    collector = connection.createPacketCollector(new AndFilter(new DeliveryReceiptFilter("received", "urn:xmpp:receipts", message.getPacketId()), new PacketTypeFilter(Message.class)));
                    XMPPConnectionManager.getInstance().sendOnlinePacket();
                    connection.sendPacket(packetMessage);

                    // Smack throws here when nothing matches within 10 s or an error reply
                    // arrives, landing in the catch below as a failed attempt.
                    Packet resultPacket = collector.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
                    if (resultPacket != null) {
                        DeliveryReceipt deliveryReceipt = (DeliveryReceipt) resultPacket.getExtension("received", "urn:xmpp:receipts");
                        // A non-empty guid is stored as a Long, so "1024" becomes 1024L; a
                        // non-numeric guid throws NumberFormatException, which the outer catch
                        // treats as a failed attempt.
                        if (!TextUtils.isEmpty(deliveryReceipt.getGuid())) {
                            message.setGuid(Long.valueOf(deliveryReceipt.getGuid()));
                        }
                    }

                    // setProgress and onSuccess have their own try blocks so an exception from
                    // them, after delivery is confirmed, cannot reach the outer catch and cause a
                    // resend.
                    try {
                        message.setProgress(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        callBack.onSuccess(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return;
                } catch (Exception e) {
                    // Cancelling unregisters the collector from the connection, so failed attempts
                    // leave no collectors behind.
                    if (collector != null) {
                        collector.cancel();
                    }
                    logger.e("send failed,start to e.printStackTrace:");
                    e.printStackTrace();
                    logger.e("send failed,packetId:" + packetMessage.getPacketID());
                    // Only an exception whose message is exactly recipient-unavailable ends the
                    // send without retry; any other failure falls through to the attempt counter.
                    if (e.getMessage() != null && e.getMessage().equals("recipient-unavailable")) {
                        callBack.onError(message, "recipient-unavailable");
                        return;
                    }
                }
            }
            // The pre-increment counts this attempt, so the 15th failure reports the error without
            // a further pause.
            if (++currentTime >= CUSTOM_DEFAULT_TRY_TIMES) {
                callBack.onError(message, "消息报文发送失败");
                return;
            }
            try {
                logger.w("sendPacketMessageInBackGround try sleep");
                // Interruption ends only the current pause; the loop goes on to the next attempt.
                Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached only once done is set, whether before the first attempt or between retries.
        callBack.onError(message, "not connected");
    }

    /**
     * Picks the address first, then body and extensions. Biz bodies go to the pubacct host and
     * relabel the caller's message with chat type 100; chat type 2 goes to the service host with
     * one bcc address per space-separated name, so "alice bob" gives two entries; anything else
     * goes to the single recipient.
     */
    private Message composeMutilOrChatMessage(CMMessage message) {
        Message packetMessage;
        MessageBody messageBody = message.getMessageBody();

        if (messageBody instanceof BizMessageBody) {
            packetMessage = new Message(message.getTo() + "@pubacct." + CMChatConfig.ServerConfig.xmppServiceName, Message.Type.chat);
            message.setChatType(100);
        } else if (message.getChatType() == 2) {
            packetMessage = new Message(CMChatConfig.ServerConfig.xmppServiceName, Message.Type.chat);
            MultipleAddresses multipleAddresses = new MultipleAddresses();
            String[] multiAccounts = message.getTo().split(" ");
            for (String s : multiAccounts) {
                multipleAddresses.addAddress("bcc", SdkUtils.getJidFromUserName(s), null, null, false, null);
            }
            packetMessage.addExtension(multipleAddresses);
        } else {
            packetMessage = new Message(SdkUtils.getJidWithServiceName(message.getTo(), false), Message.Type.chat);//普通消息
        }
        // Copied into the message because the receipt collectors build their filters from
        // message.getPacketId.
        message.setPacketId(packetMessage.getPacketID());
        // Text and SMS bodies carry their own content as body text; the others get a fixed marker
        // text, rich text adds an extension, and a biz body is added as the extension itself.
        if (messageBody instanceof TextMessageBody) {
            packetMessage.setBody(((TextMessageBody) message.getMessageBody()).getMessageContent());
        } else if (messageBody instanceof SMSMessageBody) {
            packetMessage.addExtension(new MessageBizExtention("sms"));
            packetMessage.setBody(message.getMessageBody().getContent());
        } else if (messageBody instanceof VoiceMailMessageBody) {
            packetMessage.addExtension(new MessageBizExtention("voicemail"));
            packetMessage.setBody("file msg");
        } else if (messageBody instanceof LocationMessageBody) {
            packetMessage.setBody("location msg");
        } else if (messageBody instanceof RichTextMessageBody) {
            RichTextMessageBody richTextMessageBody = (RichTextMessageBody) messageBody;
            FileMessageExtention fileMessageExtention = new FileMessageExtention(richTextMessageBody.getTitle(), richTextMessageBody.getWebSite(), richTextMessageBody.getSummary(), richTextMessageBody.getIconUrl());
            packetMessage.setBody("rich text msg");
            packetMessage.addExtension(fileMessageExtention);
        } else if (messageBody instanceof BizMessageBody) {
            packetMessage.addExtension((BizMessageBody) messageBody);
        } else {
            packetMessage.setBody("file msg");
        }

        // Present only after an upload or a forward attached one; plain text messages have none.
        FileMessageExtention fileMessageExtention = (FileMessageExtention) message.getAttribute(EXTENTION_FILEMESSAGE);
        if (fileMessageExtention != null) {
            packetMessage.addExtension(fileMessageExtention);
        }

        if (message.getExtra() != null) {
            packetMessage.addExtension(new ExtraMessageData(message.getExtra()));
        }

        // CMChatOption picks the receipt request: a custom "arrive|read" request when read acks
        // are required, otherwise Smack's standard delivery receipt request.
        if (CMChatOption.isRequireReadedAck()) {
            packetMessage.addExtension(new DeliveryReceiptRequestAndType("arrive|read"));
        } else {
            DeliveryReceiptManager.addDeliveryReceiptRequest(packetMessage);
        }
        return packetMessage;
    }

    /**
     * 在后台线程发送单聊消息
     * @param message
     * @param callBack
     */
    private void sendChatMessageInBackGround(CMMessage message, CMChatListener.CallBack callBack) {
        // Same retry loop as sendPacketMessageInBackGround, but sends through a cached Smack Chat
        // for the recipient rather than directly on the connection, looking the chat up again on
        // each attempt.
        Message packetMessage = composeMutilOrChatMessage(message);
        Chat chat;
        String to = SdkUtils.getAddressFromString(message.getTo(), false);
        int currentTime = 0;

        //定义int型currentTime，录循环失败次数，失败大于一定次数后直接退出循环，返回给客户端“消息报文发送失败”
        //每间隔一定长度时间重新检查连接，用Thread.sleep实现
        while (isResendMessageAllowed()) {
            chat = chats.get(to);
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            if (connection == null) {
                callBack.onError(message, "not connected");
                return;
            }
            if (chat == null) {
                ChatManager chatManager = ChatManager.getInstanceFor(connection);//一个connection连接，只能有一个ChatManager
                // Created without a listener and cached under the address, so later attempts and
                // later messages to the same user reuse it.
                chat = chatManager.createChat(SdkUtils.getJidWithServiceName(to, false), null);
                chats.put(to, chat);
            }
            logger.w("sendChatMessageInBackGround");
            if (connection.isConnected() && connection.isAuthenticated()) {
                PacketCollector collector = null;
                try {
                    // Same receipt filter as the direct path, keyed on the packet ID
                    // composeMutilOrChatMessage set.
                    collector = connection.createPacketCollector(new AndFilter(new DeliveryReceiptFilter("received", "urn:xmpp:receipts", message.getPacketId()), new PacketTypeFilter(Message.class)));
                    XMPPConnectionManager.getInstance().sendOnlinePacket();
                    chat.sendMessage(packetMessage);

                    Packet resultPacket = collector.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
                    if (resultPacket != null) {
                        DeliveryReceipt deliveryReceipt = (DeliveryReceipt) resultPacket.getExtension("received", "urn:xmpp:receipts");
                        if (!TextUtils.isEmpty(deliveryReceipt.getGuid())) {
                            message.setGuid(Long.valueOf(deliveryReceipt.getGuid()));
                        }
                    }

                    try {
                        message.setProgress(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        callBack.onSuccess(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return;
                } catch (Exception e) {
                    if (collector != null) {
                        collector.cancel();
                    }
                    logger.e("send failed,start to e.printStackTrace:");
                    e.printStackTrace();
                    logger.e("send failed,packetId:" + packetMessage.getPacketID());
                    if (e.getMessage() != null && e.getMessage().equals("recipient-unavailable")) {
                        callBack.onError(message, "recipient-unavailable");
                        return;
                    }
                }
            }

            // As in the direct path, the 15th failed attempt reports the error without sleeping
            // again.
            if (++currentTime >= CUSTOM_DEFAULT_TRY_TIMES) {
                callBack.onError(message, "消息报文发送失败");
                return;
            }
            try {
                logger.w("sendChatMessageInBackGround try sleep");
                Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached only after stopResendMessage, including when it ran before this message left the
        // queue.
        logger.w("sendChatMessageInBackGround, send not allowed, callback.onError() ");
        callBack.onError(message, "not connected");
    }

    /**
     * Both accessors lock the instance, which makes the flag visible across pool threads without
     * volatile.
     */
    private synchronized boolean isResendMessageAllowed() {
        return !done;
    }

    /**
     * Permanent for this instance: every running and later send or upload loop exits, and only a
     * new instance after release starts with the flag cleared.
     */
    public synchronized void stopResendMessage() {
        done = true;
    }

    private void sendGroupChatMessageInBackGround(CMMessage message, CMChatListener.CallBack callBack) {

        // Built once before the loop, addressed through SdkUtils.getJidWithServiceName with true;
        // unlike composeMutilOrChatMessage it adds no receipt request.
        Message packetMessage = new Message(SdkUtils.getJidWithServiceName(message.getTo(), true), Message.Type.groupchat);
        message.setPacketId(packetMessage.getPacketID());
        if (message.getMessageBody() instanceof TextMessageBody) {
            packetMessage.setBody(((TextMessageBody) message.getMessageBody()).getMessageContent());
        } else if (message.getMessageBody() instanceof AtTextMessageBody) {
            AtTextMessageBody atTextMessageBody = (AtTextMessageBody) message.getMessageBody();
            List<String> atUsernames = atTextMessageBody.getAtUsernames();
            // At-text is rejected before any network work when SdkUtils.checkUserNameList fails on
            // the listed names.
            if (!SdkUtils.checkUserNameList(atUsernames)) {
                callBack.onError(message, "含有不合法的用户名");
                return;
            }
            packetMessage.addExtension(new AtMessageExtention(atUsernames));
            packetMessage.setBody(atTextMessageBody.getMessageContent());
        } else if (message.getMessageBody() instanceof LocationMessageBody) {
            packetMessage.setBody("location msg");
        } else if (message.getMessageBody() instanceof RichTextMessageBody) {
            RichTextMessageBody richTextMessageBody = (RichTextMessageBody) message.getMessageBody();
            FileMessageExtention fileMessageExtention = new FileMessageExtention(richTextMessageBody.getTitle(), richTextMessageBody.getWebSite(), richTextMessageBody.getSummary(), richTextMessageBody.getIconUrl());
            packetMessage.setBody("rich text msg");
            packetMessage.addExtension(fileMessageExtention);
        } else {
            packetMessage.setBody("file msg");
        }
        FileMessageExtention fileMessageExtention = (FileMessageExtention) message.getAttribute(EXTENTION_FILEMESSAGE);
        if (fileMessageExtention != null) {
            packetMessage.addExtension(fileMessageExtention);
        }

        if (message.getExtra() != null) {
            packetMessage.addExtension(new ExtraMessageData(message.getExtra()));
        }


        int currentTime = 0;
        String to;

        //定义int型currentTime，录循环失败次数，失败大于一定次数后直接退出循环，返回给客户端“消息报文发送失败”
        //每间隔一定长度时间重新检查连接，用Thread.sleep实现
        while (isResendMessageAllowed()) {
            // The room key is recomputed each pass; a cached MultiUserChat is reused, otherwise
            // one is built on the current connection and cached.
            to = SdkUtils.getAddressFromString(message.getTo(), true);
            MultiUserChat muc = mucs.get(to);
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            if (connection == null) {
                callBack.onError(message, "not connected");
                return;
            }
            String roomJid = SdkUtils.getJidWithServiceName(to, true);
            if (muc == null) {
                muc = new MultiUserChat(connection, roomJid);
                mucs.put(to, muc);
            }
            if (connection.isConnected() && connection.isAuthenticated()) {

                // Success here is any Message stanza bearing the same packet ID, such as the
                // room's copy sent back to the sender; no guid is read from it.
                PacketCollector collector = null;
                try {
                    //packetCollector用于收集消息的回执
                    collector = connection.createPacketCollector(new AndFilter(new PacketIDFilter(packetMessage.getPacketID()), new PacketTypeFilter(Message.class)));
                    XMPPConnectionManager.getInstance().sendOnlinePacket();
                    muc.sendMessage(packetMessage);
                    //超时抛出异常，在外捕获
                    collector.nextResultOrThrow(CUSTOMDEFAULTPACKETREPLYTIMEOUT);
                    try {
                        message.setProgress(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        callBack.onSuccess(message);
                    } catch (Exception e) {
                        logger.w("onSuccess 回调里出现异常");
                        e.printStackTrace();
                    }
                    return;
                } catch (Exception e) {
                    if (collector != null) {
                        collector.cancel();
                    }
                    logger.e("send failed,start to e.printStackTrace，packetId:" + packetMessage.getPacketID());
                    e.printStackTrace();
                    // recipient-unavailable and forbidden end the send without retry; any other
                    // failure counts toward the 15 attempts.
                    if (e.getMessage() != null) {
                        if (e.getMessage().equals("recipient-unavailable")) {
                            callBack.onError(message, "recipient-unavailable");
                            return;
                        } else if (e.getMessage().equals("forbidden")) {
                            callBack.onError(message, "forbidden");
                            return;
                        }
                    }
                }
            }

            if (++currentTime >= CUSTOM_DEFAULT_TRY_TIMES) {
                callBack.onError(message, "消息报文发送失败");
                return;
            }
            try {
                logger.w("sendGroupChatMessageInBackGround try sleep");
                Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        callBack.onError(message, "not connected");
    }

    /**
     * Null, empty and a lone "/" count as no file; "/sdcard/a.jpg" passes.
     */
    private boolean checkFileEmpty(String filePath) {
        return TextUtils.isEmpty(filePath) || filePath.equals("/");
    }

    /**
     * Same set of chat types checkChatType accepts; the file senders repeat it before their file
     * checks.
     */
    private boolean isValidChatType(int chatType) {
        if (chatType == 1 || chatType == 0 || chatType == 2) {
            return true;
        }
        return false;
    }

    /**
     * 判断文件格式是否正确
     * @param fileType
     * @param filePathOrUrl
     * @return
     */
    private boolean checkFileformat(int fileType, String filePathOrUrl) {
        // Matches by suffix only, after lowercasing, so "Photo.JPG" passes as an image and the
        // file content is never read; a null path throws NullPointerException, and unknown types
        // return false.
        switch (fileType) {
            case 6://全文件
                String lowerCaseFilePath = filePathOrUrl.toLowerCase();
                // Type 6 takes a fixed list of image, audio, video, office, package and text
                // suffixes; any other, such as .zip or .pdf, is rejected.
                if (lowerCaseFilePath.endsWith(".bmp")
                        || lowerCaseFilePath.endsWith(".gif")
                        || lowerCaseFilePath.endsWith(".jpeg")
                        || lowerCaseFilePath.endsWith(".jpeg2000")
                        || lowerCaseFilePath.endsWith(".jp2")
                        || lowerCaseFilePath.endsWith(".tiff")
                        || lowerCaseFilePath.endsWith(".psd")
                        || lowerCaseFilePath.endsWith(".png")
                        || lowerCaseFilePath.endsWith(".svg")
                        || lowerCaseFilePath.endsWith(".pcx")
                        || lowerCaseFilePath.endsWith(".dxf")
                        || lowerCaseFilePath.endsWith(".wmf")
                        || lowerCaseFilePath.endsWith(".emf")
                        || lowerCaseFilePath.endsWith(".lic")
                        || lowerCaseFilePath.endsWith(".fli")
                        || lowerCaseFilePath.endsWith(".flc")
                        || lowerCaseFilePath.endsWith(".eps")
                        || lowerCaseFilePath.endsWith(".tga")
                        || lowerCaseFilePath.endsWith(".jpg")
                        || lowerCaseFilePath.endsWith(".wma")
                        || lowerCaseFilePath.endsWith(".mp3")
                        || lowerCaseFilePath.endsWith(".wav")
                        || lowerCaseFilePath.endsWith(".mid")
                        || lowerCaseFilePath.endsWith(".mp1")
                        || lowerCaseFilePath.endsWith(".mp2")
                        || lowerCaseFilePath.endsWith(".amr")
                        || lowerCaseFilePath.endsWith(".m4a")
                        || lowerCaseFilePath.endsWith(".aac")
                        || lowerCaseFilePath.endsWith(".rmvb")
                        || lowerCaseFilePath.endsWith(".avi")
                        || lowerCaseFilePath.endsWith(".rm")
                        || lowerCaseFilePath.endsWith(".mpg")
                        || lowerCaseFilePath.endsWith(".mpeg")
                        || lowerCaseFilePath.endsWith(".mov")
                        || lowerCaseFilePath.endsWith(".wmv")
                        || lowerCaseFilePath.endsWith(".asf")
                        || lowerCaseFilePath.endsWith(".dat")
                        || lowerCaseFilePath.endsWith(".asx")
                        || lowerCaseFilePath.endsWith(".wvx")
                        || lowerCaseFilePath.endsWith(".mpe")
                        || lowerCaseFilePath.endsWith(".mpa")
                        || lowerCaseFilePath.endsWith(".mp4")
                        || lowerCaseFilePath.endsWith(".3gp")
                        || lowerCaseFilePath.endsWith(".apk")
                        || lowerCaseFilePath.endsWith(".ipa")
                        || lowerCaseFilePath.endsWith(".doc")
                        || lowerCaseFilePath.endsWith(".docx")
                        || lowerCaseFilePath.endsWith(".ppt")
                        || lowerCaseFilePath.endsWith(".pptx")
                        || lowerCaseFilePath.endsWith(".xls")
                        || lowerCaseFilePath.endsWith(".xlsx")
                        || lowerCaseFilePath.endsWith(".txt")
                        || lowerCaseFilePath.endsWith(".plist")
                        || lowerCaseFilePath.endsWith(".vcf"))
                    return true;
                else
                    return false;
            // Five image suffixes; location images use this list too.
            case 1://图片
                String lowerCaseImageFilePath = filePathOrUrl.toLowerCase();
                if (lowerCaseImageFilePath.endsWith(".jpg")
                        || lowerCaseImageFilePath.endsWith(".jpeg")
                        || lowerCaseImageFilePath.endsWith(".png")
                        || lowerCaseImageFilePath.endsWith(".bmp")
                        || lowerCaseImageFilePath.endsWith(".gif"))
                    return true;
                else
                    return false;
            // Video suffixes only; audio suffixes such as .mp3 fail here.
            case 4://发送视频
                String lowerCaseVideoFilePath = filePathOrUrl.toLowerCase();
                if (lowerCaseVideoFilePath.endsWith(".rmvb")
                        || lowerCaseVideoFilePath.endsWith(".avi")
                        || lowerCaseVideoFilePath.endsWith(".rm")
                        || lowerCaseVideoFilePath.endsWith(".mpg")
                        || lowerCaseVideoFilePath.endsWith(".mpeg")
                        || lowerCaseVideoFilePath.endsWith(".mov")
                        || lowerCaseVideoFilePath.endsWith(".wmv")
                        || lowerCaseVideoFilePath.endsWith(".asf")
                        || lowerCaseVideoFilePath.endsWith(".dat")
                        || lowerCaseVideoFilePath.endsWith(".asx")
                        || lowerCaseVideoFilePath.endsWith(".mp4")
                        || lowerCaseVideoFilePath.endsWith(".3gp"))
                    return true;
                else
                    return false;

            // Only .mp3 and .amr pass; both the audio and voice-mail senders use this list.
            case 2://发送音频
                String lowerCaseAudioFilePath = filePathOrUrl.toLowerCase();
                if (lowerCaseAudioFilePath.endsWith(".mp3")
                        || lowerCaseAudioFilePath.endsWith(".amr"))
                    return true;
                else
                    return false;
            default:
                return false;
        }
    }

    /**
     * Checks run in order: chat type, empty path, suffix, existence, size. The first failure
     * reports onError on the caller's thread and nothing is uploaded.
     */
    private void sendMessagePic(final CMMessage message, final CMChatListener.CallBack callBack) {
        if (!isValidChatType(message.getChatType())) {
            callBack.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        String filePath = message.getMessageBody().getContent();

        if (checkFileEmpty(filePath)) {
            callBack.onError(message, "传入文件路径不能为空");
            return;
        }

        if (!checkFileformat(1, filePath)) {
            callBack.onError(message, "传入图片文件格式错误，目前支持jpg、jpeg、png、bmp、gif格式");
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            callBack.onError(message, "文件不存在");
            return;
        }

        if (file.length() <= 0) {
            callBack.onError(message, "文件内容不能为空");
            return;
        }

        // The limit is exclusive: 10 × 1024 × 1024 = 10485760 bytes fails, 10485759 passes.
        if (file.length() >= 10 * 1024 * 1024) {
            callBack.onError(message, "文件超过10M");
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read, filling outWidth and outHeight without
        // allocating pixels; the size then goes onto the body for the extension.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        ((ImageMessageBody) message.getMessageBody()).setHeight(options.outHeight);
        ((ImageMessageBody) message.getMessageBody()).setWidth(options.outWidth);
        // Here the GIF test is SdkUtils.isGifImage on the path, not the suffix test forwardMessage
        // uses.
        if (SdkUtils.isGifImage(filePath)) {
            message.setContentType(-1);
        }
        // executeOnExecutor runs doInBackground on this manager's pool rather than on AsyncTask's
        // default executor.
        new FileUploadAsyncTask(message, callBack).executeOnExecutor(executorService, file);

    }

    /**
     * One task per upload: onPreExecute reports -1, doInBackground posts the multipart body with
     * retries and leaves the reply in resultJson, and onPostExecute turns that JSON into the
     * extension before queuing the send.
     */
    private class FileUploadAsyncTask extends AsyncTask<File, Integer, Boolean> {
        private CMMessage message;
        private CMChatListener.CallBack callback;
        /**
         * Written by uploadFile on the worker thread and read by onPostExecute only after
         * doInBackground has returned.
         */
        private String resultJson;
        /**
         * Byte length of the whole multipart body, the divisor for progress.
         */
        private long totalSize;

        public FileUploadAsyncTask(CMMessage message, CMChatListener.CallBack callback) {
            this.message = message;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            logger.i("onPreExecute");
            callback.onProgress(message, -1);
        }

        @Override
        protected Boolean doInBackground(File... params) {
            logger.w("doInBackground");
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            // 设置浏览器兼容模式
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            multipartEntityBuilder.setCharset(Charset.forName("UTF-8")); //设置请求的编码格式

            File file = params[0];
            // The file name is sent as a text field and also names the binary part.
            multipartEntityBuilder.addTextBody("fileName", file.getName());

            multipartEntityBuilder.addPart(file.getName(), new FileBody(file)); //添加二进制数据
            logger.w("文件路径：" + file.getAbsolutePath());
            HttpEntity httpEntity = multipartEntityBuilder.build();

            totalSize = httpEntity.getContentLength();

            final ProgressOutHttpEntity progressOutHttpEntity = new ProgressOutHttpEntity(httpEntity, new ProgressListener() {
                @Override
                public void transferred(long num) {
                    // Computed in long before narrowing: num 512 of totalSize 2048 gives 100 × 512
                    // / 2048 = 25; multiplying first keeps small fractions from truncating to 0.
                    publishProgress((int) (100L * num / totalSize));
                }
            });

            // Same budget as the send loops: at most 15 uploads with 14 pauses of 20 s, cut short
            // once done is set.
            int count = CUSTOM_DEFAULT_TRY_TIMES;

            String url;
            // Content type 6 posts to the common file server; every other type, images included,
            // posts to the file server address.
            if (message.getContentType() == 6) {
                url = CMChatConfig.ServerConfig.getCommonFileServerAddress();
            } else {
                url = CMChatConfig.ServerConfig.getFileServerAddress();
            }
            logger.w("url:" + url);
            while (isResendMessageAllowed()) {
                if (uploadFile(url, progressOutHttpEntity)) {
                    return true;
                } else {
                    if (--count <= 0) {
                        break;
                    }
                    try {
                        Thread.sleep(CUSTOM_DEFAULT_TRY_TIME_SPAN);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with values the worker passed to publishProgress.
            int cur = values[0];
            if (cur != message.getProgress()) {//进度相同就不回调了
                message.setProgress(cur);
                try {
                    callback.onProgress(message, cur);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; on success the message takes the normal chat-type path, so
            // a send failure after a good upload still reports through the same callback.
            if (result) {
                try {
                    message.setAttribute(EXTENTION_FILEMESSAGE, buildFileMessageExtention(message, resultJson));
                    doSubmitMessageToExecutor(message, callback);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(message, "文件上传失败");
                }
            } else {
                callback.onError(message, "文件上传失败");
            }
        }

        /**
         * Builds the extension from the server reply and also writes the returned links back into
         * the body, so afterwards the caller's message holds the server's links.
         */
        private FileMessageExtention buildFileMessageExtention(CMMessage message, String result) throws JSONException {

            JSONObject resultJsonObject = new JSONObject(result);
            FileMessageBody fileMessageBody = (FileMessageBody) message.getMessageBody();
            FileMessageExtention fileMessageExtention = new FileMessageExtention(fileMessageBody.getFileName(), message.getContentType());

            if (fileMessageBody instanceof AudioMessageBody) {
                fileMessageExtention.setDuration(((AudioMessageBody) fileMessageBody).getDuration());
                fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
                // optString does not throw when a key is absent, so a reply missing a link still
                // yields an extension.
                fileMessageExtention.setOriginal_link(resultJsonObject.optString("original_link"));
                fileMessageBody.setOriginalUri(fileMessageExtention.getOriginal_link());
            } else if (fileMessageBody instanceof ImageMessageBody) {
                // Every "original" in the link becomes "original/real", so "/original/a.jpg" turns
                // into "/original/real/a.jpg", while the unmodified link becomes the middle link.
                fileMessageExtention.setOriginal_link(resultJsonObject.optString("original_link").replace("original", "original/real"));
                fileMessageExtention.setMiddle_link(resultJsonObject.optString("original_link"));
                fileMessageExtention.setSmall_link(resultJsonObject.optString("small_link"));
                fileMessageExtention.setWidth(((ImageMessageBody) fileMessageBody).getWidth());
                fileMessageExtention.setHeight(((ImageMessageBody) fileMessageBody).getHeight());
                fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
                fileMessageBody.setOriginalUri(fileMessageExtention.getOriginal_link());
                ((ImageMessageBody) fileMessageBody).setMiddleUri(fileMessageExtention.getMiddle_link());
                ((ImageMessageBody) fileMessageBody).setSmallUri(fileMessageExtention.getSmall_link());


            } else if (fileMessageBody instanceof VideoMessageBody) {
                fileMessageExtention.setOriginal_link(resultJsonObject.optString("original_link"));
                fileMessageExtention.setMiddle_link(resultJsonObject.optString("middle_link"));
                fileMessageExtention.setDuration(((VideoMessageBody) fileMessageBody).getDuration());
                fileMessageExtention.setFileLength(fileMessageBody.getFileLength());

                // For measure "v_640_360|x" the width is the text between the first and last
                // underscores, 640, and the height runs from the last underscore to the last bar,
                // 360.
                String measure = resultJsonObject.optString("measure");
                if (!TextUtils.isEmpty(measure)) {
                    fileMessageExtention.setWidth(Integer.valueOf(measure.substring(measure.indexOf("_") + 1, measure.lastIndexOf("_"))));
                    fileMessageExtention.setHeight(Integer.valueOf(measure.substring(measure.lastIndexOf("_") + 1, measure.lastIndexOf("|"))));
                }
                fileMessageBody.setOriginalUri(fileMessageExtention.getOriginal_link());
                ((VideoMessageBody) fileMessageBody).setThumbnailUrl(fileMessageExtention.getMiddle_link());
            } else if (fileMessageBody instanceof VoiceMailMessageBody) {
                fileMessageExtention.setDuration(((VoiceMailMessageBody) fileMessageBody).getDuration());
                fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
                fileMessageExtention.setOriginal_link(resultJsonObject.optString("original_link"));
                fileMessageBody.setOriginalUri(fileMessageExtention.getOriginal_link());
            } else if (fileMessageBody instanceof LocationMessageBody) {
                // Location images get the same link rewrite as images, plus coordinates and
                // address from the body.
                fileMessageExtention.setOriginal_link(resultJsonObject.optString("original_link").replace("original", "original/real"));
                fileMessageExtention.setMiddle_link(resultJsonObject.optString("original_link"));
                fileMessageExtention.setSmall_link(resultJsonObject.optString("small_link"));
                fileMessageExtention.setLatitude(((LocationMessageBody) fileMessageBody).getLatitude());
                fileMessageExtention.setLongitude(((LocationMessageBody) fileMessageBody).getLongitude());
                fileMessageExtention.setLocationDesc(((LocationMessageBody) fileMessageBody).getAddress());
                fileMessageExtention.setWidth(((LocationMessageBody) fileMessageBody).getWidth());
                fileMessageExtention.setHeight(((LocationMessageBody) fileMessageBody).getHeight());
                fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
                fileMessageBody.setOriginalUri(fileMessageExtention.getOriginal_link());
            } else if (fileMessageBody instanceof FileMessageBody) {
                // Plain files also get the original/real rewrite, while audio, video and voice
                // mail keep the link as returned.
                fileMessageExtention.setOriginal_link(resultJsonObject.optString("original_link").replace("original", "original/real"));
                fileMessageExtention.setFileLength(fileMessageBody.getFileLength());
                fileMessageBody.setOriginalUri(fileMessageExtention.getOriginal_link());
            }
            return fileMessageExtention;
        }

        /**
         * One attempt: a fresh client with HTTP/1.1 and a 5 s connect timeout posts the shared
         * entity; only status 200 with a body returns true, leaving that body in resultJson.
         */
        public Boolean uploadFile(String url, ProgressOutHttpEntity progressOutHttpEntity) {
            HttpClient progressHttpClient = new DefaultHttpClient();

            progressHttpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);// 设置http协议版本
            progressHttpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000);

            HttpPost httpPost = new HttpPost(url);

            httpPost.setEntity(progressOutHttpEntity);
            try {
                HttpResponse response = progressHttpClient.execute(httpPost);
                logger.w("status code:" + String.valueOf(response.getStatusLine().getStatusCode()));
                if (response.getStatusLine().getStatusCode() == 200) {

                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        resultJson = EntityUtils.toString(entity, "utf-8");
                        logger.w("返回json值：" + resultJson);
                        return true;
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The connection manager is shut down on every path, so each attempt's connections
                // are closed before a retry builds a new client.
                if (progressHttpClient != null && progressHttpClient.getConnectionManager() != null) {
                    progressHttpClient.getConnectionManager().shutdown();
                }
            }
            return false;
        }

    }

    /**
     * Files are not size-limited here, unlike the other uploads; only chat type, empty path,
     * suffix, existence and non-empty content are checked.
     */
    private void sendMessageFile(CMMessage message, CMChatListener.CallBack callBack) {
        if (!isValidChatType(message.getChatType())) {
            callBack.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        String filePath = message.getMessageBody().getContent();
        if (checkFileEmpty(filePath)) {
            callBack.onError(message, "传入文件路径不能为空");
            return;
        }

        if (!checkFileformat(6, filePath)) {
            callBack.onError(message, "传入文件格式错误，不支持的文件格式");
            return;
        }

        final File file = new File(filePath);
        if (!file.exists()) {
            callBack.onError(message, "文件不存在");
            return;
        }

        if (file.length() <= 0) {
            callBack.onError(message, "文件内容不能为空");
            return;
        }
        new FileUploadAsyncTask(message, callBack).executeOnExecutor(executorService, file);
    }

    private void sendMessageLocation(final CMMessage message, final CMChatListener.CallBack callBack) {
        if (!isValidChatType(message.getChatType())) {
            callBack.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        LocationMessageBody locationMessageBody = (LocationMessageBody) message.getMessageBody();
        String filePath = locationMessageBody.getContent();
        if (checkFileEmpty(filePath)) {
            callBack.onError(message, "传入文件路径不能为空");
            return;
        }
        String address = locationMessageBody.getAddress();
        double longitude = locationMessageBody.getLongitude();
        double latitude = locationMessageBody.getLatitude();
        // Bounds are inclusive: latitude 90 and longitude -180 pass, latitude 90.5 fails.
        if (longitude < -180 || longitude > 180 || latitude < -90 || latitude > 90) {
            callBack.onError(message, "经纬度输入错误，纬度介于-90~90，经度介于-180~180");
            return;
        }
        if (address == null) {
            callBack.onError(message, "位置地址描述不能为空");
            return;
        }
        // The location's file is its image, so the image suffix list applies.
        if (!checkFileformat(1, filePath)) {
            callBack.onError(message, "传入图片文件格式错误，目前支持jpg、jpeg、png、bmp、gif格式");
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            callBack.onError(message, "文件不存在");
            return;
        }

        if (file.length() <= 0) {
            callBack.onError(message, "文件内容不能为空");
            return;
        }

        if (file.length() >= 10 * 1024 * 1024) {
            callBack.onError(message, "文件超过10M");
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        locationMessageBody.setHeight(options.outHeight);
        locationMessageBody.setWidth(options.outWidth);

        // execute, unlike the other senders, runs doInBackground on AsyncTask's default executor
        // instead of this manager's pool.
        new FileUploadAsyncTask(message, callBack).execute(file);
    }

    /**
     * No empty-path check here; existence and size come before the suffix, so a missing file is
     * reported before a wrong format.
     */
    private void sendMessageVoiceMail(CMMessage message, CMChatListener.CallBack callBack) {
        if (!isValidChatType(message.getChatType())) {
            callBack.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        final String filePath = message.getMessageBody().getContent();
        File file = new File(filePath);
        if (!file.exists()) {
            callBack.onError(message, "文件不存在");
            return;
        }

        if (file.length() <= 0) {
            callBack.onError(message, "文件内容不能为空");
            return;
        }

        if (file.length() >= 10 * 1024 * 1024) {
            callBack.onError(message, "文件超过10M");
            return;
        }

        if (!checkFileformat(2, filePath)) {
            callBack.onError(message, "文件类型错误，目前支持mp3、amr格式语音");
            return;
        }
        new FileUploadAsyncTask(message, callBack).executeOnExecutor(executorService, file);
    }

    /**
     * Same check order as voice mail, with the video suffix list and the 10485760-byte limit.
     */
    private void sendMessageVideo(final CMMessage message, final CMChatListener.CallBack callBack) {
        if (!isValidChatType(message.getChatType())) {
            callBack.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        String videoPath = message.getMessageBody().getContent();
        File file = new File(videoPath);
        if (!file.exists()) {
            callBack.onError(message, "文件不存在");
            return;
        }

        if (file.length() <= 0) {
            callBack.onError(message, "文件内容不能为空");
            return;
        }

        if (file.length() >= 10 * 1024 * 1024) {
            callBack.onError(message, "文件超过10M");
            return;
        }
        if (!checkFileformat(4, videoPath)) {
            callBack.onError(message, "传入视频文件格式错误，不支持的视频格式");
            return;
        }
        new FileUploadAsyncTask(message, callBack).executeOnExecutor(executorService, file);
    }

    /**
     * Same checks as voice mail, including the .mp3 and .amr suffix list.
     */
    private void sendMessageAudio(final CMMessage message, final CMChatListener.CallBack callBack) {
        if (!isValidChatType(message.getChatType())) {
            callBack.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
            return;
        }
        final String audioPath = message.getMessageBody().getContent();
        File file = new File(audioPath);
        if (!file.exists()) {
            callBack.onError(message, "文件不存在");
            return;
        }

        if (file.length() <= 0) {
            callBack.onError(message, "文件内容不能为空");
            return;
        }

        if (file.length() >= 10 * 1024 * 1024) {
            callBack.onError(message, "文件超过10M");
            return;
        }
        if (!checkFileformat(2, audioPath)) {
            callBack.onError(message, "文件类型错误，目前支持mp3、amr格式语音");
            return;
        }

        new FileUploadAsyncTask(message, callBack).executeOnExecutor(executorService, file);
    }

    /**
     * Queues the direct-connection sender used for chat type 2 and SMS to several users; the call
     * returns at once and results arrive on a pool thread.
     */
    private void submitMutilChatMessage(final CMMessage message, final CMChatListener.CallBack callBack) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendPacketMessageInBackGround(message, callBack);
            }
        });
    }

    /**
     * Queues the Chat-based sender used for chat type 0.
     */
    private void submitChatMessage(final CMMessage message, final CMChatListener.CallBack callBack) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendChatMessageInBackGround(message, callBack);
            }
        });
    }

    /**
     * A message already at 99 gets no -1 callback; any other value, including 100 after a finished
     * upload, does.
     */
    private void setProgressPrepared(CMMessage message, CMChatListener.CallBack callBack) {
        if (message.getProgress() != 99) {
            callBack.onProgress(message, -1);
        }
    }

    /**
     * Type 0 needs a valid user name, type 1 a non-empty group id, type 2 a valid name for every
     * space-separated part, so "alice bob" checks both; any other type fails. Every failure
     * reports onError and returns false.
     */
    private boolean checkChatType(CMMessage message, CMChatListener.CallBack callBack) {
        switch (message.getChatType()) {
            case 0:
                if (!SdkUtils.checkUserName(message.getTo())) {
                    callBack.onError(message, message.getTo() + "," + "用户名不合法，请重新输入");
                    return false;
                }
                break;
            case 1:
                if (TextUtils.isEmpty(message.getTo())) {
                    callBack.onError(message, "群ID不能为空");
                    return false;
                }
                break;
            case 2:
                String[] accounts = message.getTo().split(" ");
                for (String s : accounts) {
                    if (!SdkUtils.checkUserName(s)) {
                        callBack.onError(message, s + "," + "存在" + "用户名不合法，请重新输入");
                        return false;
                    }
                }
                break;
            default:
                callBack.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
                return false;
        }
        return true;
    }

    /**
     * Called from forwardMessage, the text senders and a finished upload; each branch emits
     * progress before queuing, and the send itself happens later on a pool thread.
     */
    private void doSubmitMessageToExecutor(CMMessage message, CMChatListener.CallBack callback) {
        if (message.getChatType() == 0) {
            setProgressPrepared(message, callback);
            submitChatMessage(message, callback);
        } else if (message.getChatType() == 1) {
            setProgressPrepared(message, callback);
            submitGroupChatMessage(message, callback);
        } else if (message.getChatType() == 2) {
            setProgressPrepared(message, callback);
            submitMutilChatMessage(message, callback);
        } else {
            callback.onError(message, "传入会话类型参数错误，共有单聊、群聊两种");
        }
    }

    public void addMUC(String groupId, MultiUserChat multiUserChat) {
        if (groupId.contains("@")) {
            groupId = groupId.split("@")[0];
        }
        mucs.put(groupId, multiUserChat);
    }

    /**
     * Removes by the key exactly as given, without stripping a domain, so pass the id without its
     * @ part.
     */
    public void removeMUC(String groupId) {
        mucs.remove(groupId);
    }

    /**
     * Returns the cached room or builds one on the current connection and caches it; the lock
     * keeps two callers for the same id from each creating one, though the background group sender
     * writes the map without this lock.
     */
    public synchronized MultiUserChat getMUCByGroupId(String groupId) {
        SdkUtils.checkGroupId(groupId);
        if (groupId.contains("@")) {
            groupId = groupId.split("@")[0];
        }
        MultiUserChat muc = mucs.get(groupId);
        XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
        if (muc == null) {
            muc = new MultiUserChat(connection,
                    SdkUtils.getJidWithServiceName(groupId, true));
            addMUC(groupId, muc);
        }
        return muc;
    }


    /**
     * Queues the group sender used for chat type 1 and at-text.
     */
    private void submitGroupChatMessage(final CMMessage message, final CMChatListener.CallBack callback) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                sendGroupChatMessageInBackGround(message, callback);
            }
        });
    }

}
