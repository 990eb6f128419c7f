package com.selrilin.sdk.manager;

/**
 * 聊天选项
 */
public class CMChatOption {

    private static boolean requireReadedAck = false;

    /**
     * Whether sent messages ask the receiver for a read receipt as well as an arrival one.
     */
    public static boolean isRequireReadedAck() {
        return requireReadedAck;
    }

    public static void setRequireReadedAck(boolean requireReadedAck) {
        CMChatOption.requireReadedAck = requireReadedAck;
    }
}
