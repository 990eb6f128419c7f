package com.selrilin.sdk.manager;

/**
 * 好友管理类
 */
public class CMContactManager {

}
