/*
 * Groups the callback types the SDK hands results to: message send progress, incoming message
 * events, simple success or failure results, group and contact lists, registration, connection
 * changes and a port result. CallBack extends Parcelable so a callback can be placed in a Parcel.
 * CMCallBack gives subclasses empty Parcelable methods, so they only need to implement the three
 * message events.
 */
package com.selrilin.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.selrilin.sdk.business.RegisterForm;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;

import java.util.List;

public class CMChatListener {
    /**
     * writeToParcel writes nothing, so no field of a subclass travels through a Parcel.
     */
    public static abstract class CMCallBack implements CallBack {

        /**
         * Redeclared abstract so every concrete subclass must supply onSuccess, like the other two
         * events.
         */
        public abstract void onSuccess(CMMessage message);

        @Override
        public abstract void onError(CMMessage message, String error);

        @Override
        public abstract void onProgress(CMMessage message, int progress);

        @Override
        public int describeContents() {
            // Zero means the object carries no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {

        }

    }

    public interface CallBack extends Parcelable {
        public void onSuccess(CMMessage message);

        public void onError(CMMessage message, String error);

        public void onProgress(CMMessage message, int progress);
    }

    /**
     * 收到消息回调接口
     */
    public interface CMMessageReceivedCallBack {


        /**
         * 收到需拉取的消息
         */
        public void onReceivedToPullMessages(CMMessage message, int count);

        /**
         * 收到单聊消息回调
         */
        public void onReceivedChatMessage(CMMessage message);

        /**
         * 收到群IM消息回调
         */
        public void onReceivedGroupChatMessage(CMMessage message);

        /**
         * 收到群创建消息
         */
        public void onReceivedCreateGroupMessage(CMMessage message, CMGroup group);

        /**
         * 收到有人退出群消息
         */
        public void onReceivedExitGroupMessage(CMMessage message, String groupId);

        /**
         * 收到有人被踢出群消息
         */
        public void onReceivedKickMemberMessage(CMMessage message, String groupId, CMMember member);

        /**
         * 收到群名字被修改
         */
        public void onReceivedSetGroupNameMessage(CMMessage message, String groupId, String groupName);

        /**
         * 收到成员昵称改了消息
         */
        public void onReceivedMemberNickChangedMessage(CMMessage message, String groupId, String nickName);

        /**
         * 收到群邀请消息
         */
        public void onReceivedInvitationMessage(CMMessage message);

        /**
         * 收到群解散的消息
         */
        public void onReceivedGroupDestoryedMessage(CMMessage message);

        /**
         * 收到群成员变动通知，成员被添加
         */
        public void onReceivedAddMembersMessage(CMMessage message, String groupId, List<CMMember> cmmembers);

        /**
         * 收到系统信息
         */
        public void onReceivedSystemMessage(SystemMessage systemMessage);

        /**
         * 已读消息的报文
         *
         * @param ackMessage
         */
        public void onReceivedAckMessage(AckMessage ackMessage);

        /**
         * 收到群主变更通知
         */
        void onReceivedOwnerChangedMessage(CMMessage message, String groupId, CMMember member);
    }

    /**
     * 操作结果监听
     */
    public interface OnCMListener {
        /**
         * Failure is reported as a message string rather than a numeric code, unlike the history
         * callbacks.
         */
        public void onSuccess();

        public void onFailed(String msg);
    }

    /**
     * 获取群列表监听
     */
    public interface OnGroupListener {
        public void onSuccess(List<CMGroup> cmGroups);

        public void onFailed(String msg);
    }

    /**
     * 获取好友列表监听
     */
    public interface OnContactListener {
        public void onSuccess(List<CMContact> cmContacts);

        public void onFailed(String msg);
    }

    /**
     * 重登录监听
     */
    public interface OnReLoginListener {
        /**
         * Has the same signature as OnAccountListener.onAccountConflict, so a class implementing
         * both this and OnConnectionListener satisfies both with one method.
         */
        void onAccountConflict();
    }

    /**
     * 注册回调接口
     *
     */
    public interface OnCMRegisterListener {

        void onSuccess(RegisterForm registerForm);

        void onFailed(String msg);

    }

    /**
     * SDK连接断开重连回调
     */
    public interface OnConnectionListener extends OnAccountListener {

        void onReConnected();

        void onDisConnected();

    }

    /**
     * Private, yet the public OnConnectionListener extends it, so any implementer of
     * OnConnectionListener must also provide onAccountConflict and onAccountDestroyed.
     */
    private interface OnAccountListener {
        /**
         * 账号冲突
         */
        void onAccountConflict();

        /**
         * 账号被删除回调
         */
        void onAccountDestroyed();
    }

    public interface OnPortListener {
        /**
         * Receives the port as a plain int; no range is checked here.
         */
        void onResult(int port);
    }

}
