package com.selrilin.sdk.utils;

/**
 * 联系人回调类
 */
public class CMContactListener {

}
