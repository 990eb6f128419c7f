/*
 * Sends the server a one-off SET IQ that switches on message delivery receipts, through a lazily
 * created shared MessageService. Login calls it right after a successful sign-in, once the
 * connection exists and the service name is known.
 */
package com.selrilin.sdk.business;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

/**
 * 消息服务类
 */
public class MessageService {
    
    private volatile static MessageService sService;
    
    private static final String TAG = "MessageService";
    
    private MyLogger logger = MyLogger.getLogger(TAG);
    
    public static MessageService getService(){
        if(sService == null){
            synchronized (MessageService.class) {
                if(sService == null){
                    sService = new MessageService();
                }
            }
        }
        return sService;
    }
    
    /**
     * Only drops the shared reference; the next getService call builds a new instance.
     */
    public void destory(){
        sService = null;
    }
    
    
    
    
    /**
     * 注册消息发送回调通知包
     */
    public void enableDeliverReceiptPacket() {
        // Uses whatever connection the manager holds. A NotConnectedException is printed and the
        // request is not retried.
        XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
        MessageDelivery messageDeliver = new MessageDelivery();
        try {
            conn.sendPacket(messageDeliver);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 消息投递的IQ包
     */
    private class MessageDelivery extends IQ{
        
        public static final String NAMESPACE = "urn:cmcc:xmpp:receipts";
        
        public static final String ELEMENT = "request";
        
        public MessageDelivery(){
            // The target is read when the packet is built, so building it must follow
            // connectXMPPServer storing the service name.
            setTo(CMChatConfig.ServerConfig.xmppServiceName);
            setType(Type.SET);
        }
        
        @Override
        public CharSequence getChildElementXML() {
            StringBuilder builder = new StringBuilder();
            builder.append("<"+ELEMENT+" xmlns='"+NAMESPACE+"'/>");
            return builder.toString();
        }
        
    }
    
}
