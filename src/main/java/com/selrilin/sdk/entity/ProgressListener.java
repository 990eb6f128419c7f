package com.selrilin.sdk.entity;

/**
 * 上传进度监听: the bytes written so far.
 */
public interface ProgressListener {
	void transferred(long transferredBytes);
}
