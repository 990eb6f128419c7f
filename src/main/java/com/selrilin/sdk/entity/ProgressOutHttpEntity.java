/*
 * Wraps an Apache HttpEntity so that, while its body is written out, a listener is told the
 * running total of bytes passed to the output stream. writeTo puts the target stream inside a
 * CountingOutputStream unless it already is one, so nested wrappers do not count the same bytes
 * twice.
 */
package com.selrilin.sdk.entity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 写出时回调已传输字节数的 HttpEntity，用于上传进度
 * 
 */
public class ProgressOutHttpEntity extends HttpEntityWrapper {
	private final ProgressListener listener;

	public ProgressOutHttpEntity(final HttpEntity entity, final ProgressListener listener) {
		super(entity);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Each call builds a new counting stream, so the total starts again from zero on every
		// write-out.
		wrappedEntity.writeTo((out instanceof CountingOutputStream) ? out : new CountingOutputStream(out, listener));
	}

	public static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			// The total grows only after the underlying write returns, so a failed write is not
			// counted; writes of 4096 and then 1000 bytes report 4096 and then 5096. The listener
			// must not be null, because each write calls it directly.
			out.write(buffer, offset, length);
			this.transferred += length;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}

	}
}
