/*
 * Holds the SDK's fixed error texts and numeric error codes. ErrorDesc groups user-facing Chinese
 * messages by area (login and registration, friends, messages, location, files, user info and
 * group members), while ErrorCode holds integers passed to callbacks. HistoryMessageManager
 * reports 3000 and 3001 through its history callback. Every member is a static final constant set
 * from a literal, so the compiler inlines the values into code that uses them, and callers must be
 * rebuilt after a change.
 */
package com.selrilin.sdk.utils;

/**
 * Contains only nested static classes and has no instance members.
 */
public class CMChatConstant {
    /************************定义错误描述**************************/
    public static class ErrorDesc {
        /*****登录注册*****/
        //用户名空
        public static final String ERROR_USERNAME_EMPTY = "用户名不能为空！";
        //密码空
        public static final String ERROR_PASSWORD_EMPTY = "密码不能为空！";
        // 昵称空
        public static final String ERROR_NICKNAME_EMPTY = "昵称不能为空！";
        // 登陆失败,账号或密码错误
        public static final String ERROR_LOGIN_FAILED_SIMPLEDESC = "用户名或密码错误，请重新填写";
        // 登录超时
        public static final String ERROR_LOGIN_FAILED_TIMEOUT = "登录超时";
        // 无法连接到服务器，请检查你的网络或稍后重试
        public static final String ERROR_LOGIN_FAILED_CONNECT_ERROR = "无法连接到服务器，请检查你的网络或稍后重试";
        // 连接服务器失败，请检查你的网络或稍后重试
        public static final String ERROR_LOGIN_FAILED_ONNETWORKDISCONNECTED = "连接服务器失败，请检查你的网络或稍后重试";
        // 原密码错误，请重新输入
        public static final String ERROR_PASSWORD_OLD_INCORRECT = "原密码错误，请重新输入";
        // 新密码输入不合法
        public static final String ERROR_PASSWORD_NEW_ILLEGAL = "新密码输入不合法";
        //用户注册失败
        public static final String ERROR_REGISTER_FAILED_SIMPLEDESC = "用户名或密码不合法，请重新输入";
        //用户名不合法
        public static final String ERROR_MSG_TO_USERNAME_ILLEGAL = "用户名不合法，请重新输入";
        //群id为空
        public static final String ERROR_MSG_TO_GROUPID_ILLEGAL = "群ID不能为空";
        //密码不合法
        public static final String ERROR_MSG_TO_PASSWORD_ILLEGAL = "密码不合法，请重新输入";
        //多个用户名含有非法
        public static final String ERROR_MSG_USERNAME_ILLEGAL = "含有不合法的用户名";
        //昵称不合法
        public static final String ERROR_NICKNAME_UNREQUIRED = "昵称不合法，请重新输入";
        //密码长度为6-16
        public static final String ERROR_PASSWORD_UNREQUIRED = "长度为6到16位的字符；不能包含空格";
        //手机号不合法
        public static final String ERROR_PHONE_UNREQUIRED = "手机号输入不合法, 请重新输入";
        //手机号为空
        public static final String ERROR_PHONE_EMPTY = "手机号不能为空";
        //两次密码不一致
        public static final String ERROR_PASSWORD_NOTSAME = "两次输入的密码不一致，请重新输入";
        //注册过程用户名已被注册
        public static final String ERROR_USER_EXIST = "该用户已存在！";
        //该手机号已被注册
        public static final String ERROR_PHONE_EXIST = "该手机号已被注册！";
        //注册失败
        public static final String ERROR_REGISTER_FAILED = "用户注册失败！";
        //验证码失败
        public static final String ERROR_VERIFICATION_CODE_FAILED = "验证码不正确，请重新输入！";
        //验证用户名有效性失败
        public static final String ERROR_USER_UNVALID = "该用户名无效！";
        //获取验证码为空
        public static final String ERROR_CODE_EMPTY = "请先获取验证码";

        /************make friends**************/
        public static final String ERROR_NOT_ADD_MYSELF = "不能添加自己为好友";

        /*****消息*****/
        //未连接
        public static final String ERROR_MSG_NOT_CONNECTED = "not connected";
        //用户未在线
        public static final String ERROR_MSG_RECIPIENT_UNAVAILABLE = "recipient-unavailable";
        //禁止
        public static final String ERROR_MSG_FORBIDDEN = "forbidden";
        //消息发送失败
        public static final String ERROR_MSG_SENT_FAILED = "消息报文发送失败";

        /******位置消息************/
        public static final String ERROR_LOCATION_ADDRESS_EMPTY = "位置地址描述不能为空";
        /**
         * Gives the accepted ranges, latitude from -90 to 90 and longitude from -180 to 180; this
         * class holds the text only and performs no range check.
         */
        public static final String ERROR_LOCATION_WRONG = "经纬度输入错误，纬度介于-90~90，经度介于-180~180";
        /*********文件传输****************/
        public static final String ERROR_FILE_UPLOAD_FAILED = "文件上传失败";
        public static final String ERROR_FILE_DOWNLOAD_FAILED = "文件下载失败";
        public static final String ERROR_FILE_NOT_EXIT = "文件不存在";
        /**
         * The 10M limit appears only inside this message; no numeric limit is defined alongside
         * it.
         */
        public static final String ERROR_FILE_TOO_LARGE = "文件超过10M";
        public static final String ERROR_FILE_TOO_SMALL = "文件内容不能为空";
        /**
         * Names mp3 and amr as the audio formats shown to the user.
         */
        public static final String ERROR_FILE_AUDIO_TYPE_WRONG = "文件类型错误，目前支持mp3、amr格式语音";
        public static final String ERROR_FILE_PATH_EMPTY = "传入文件路径不能为空";
        /**
         * Names jpg, jpeg, png, bmp and gif as the picture formats shown to the user.
         */
        public static final String ERROR_FILE_PIC_TYPE_WRONG = "传入图片文件格式错误，目前支持jpg、jpeg、png、bmp、gif格式";
        public static final String ERROR_FILE_VIDEO_TYPE_WRONG = "传入视频文件格式错误，不支持的视频格式";
        /**
         * The three chat-type messages differ in what they allow: either one-to-one or group,
         * one-to-one only, and group only.
         */
        public static final String ERROR_CHAT_TYPE_WRONG = "传入会话类型参数错误，共有单聊、群聊两种";
        public static final String ERROR_CHAT_TYPE_SMS_WRONG = "传入会话类型参数错误，仅能传入单聊";
        public static final String ERROR_CHAT_TYPE_ONLY_GROUP = "传入会话类型参数错误，仅能为群聊";
        public static final String ERROR_FILE_TYPE_WRONG = "传入文件格式错误，不支持的文件格式";
        /**************用户信息*********/
        public static final String ERROR_UPDATE_PHONENUM = "修改手机号失败";
        /*****   群成员****************/
        //群主昵称不合法
        public static final String ERROR_GROUP_OWNERNICK_ILLEGAL = "群主昵称不合法";
        //至少请选1个群成员
        public static final String ERROR_GROUP_ATLEAST_ONE_MEMBER = "请至少选择1个群成员";
        //邀请成员/群成员/用户名/超过限定数
        public static final String ERROR_GROUP_ATMOST_ONE_HUNDRED = "群成员个数超过最大个数100";
        //成员用户名不合法/成员昵称不合法
        public static final String ERROR_GROUP_MEMBER_ILLEGAL = "成员用户名或昵称不合法";
    }

    /**
     * Codes are grouped by range, with 1000 for general input checks and 3000 upward for history
     * messages, so new codes can follow the same pattern without colliding with existing ones.
     */
    public static class ErrorCode {

        /**
         * 输入用户名不合法
         */
        public static final int ERROR_COMMON_USERNAME_ILLEGAL = 1000;

        /**
         * 历史消息条数必须大于0
         */
        public static final int ERROR_MSG_HISTORY_COUNT_ILLEGAL = 3000;

        /**
         * 从网络获取历史消息ResponseCode 不是200
         */
        public static final int ERROR_MSG_HISTORY_RESPONSECODE_NOT_OK = 3001;

    }
}
