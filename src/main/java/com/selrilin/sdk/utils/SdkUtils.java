package com.selrilin.sdk.utils;

/**
 * App客户端 工具类
 */
public class SdkUtils {
	
}
