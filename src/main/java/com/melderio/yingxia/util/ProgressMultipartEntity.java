/*
 * Reports upload progress for a multipart HTTP entity. writeTo wraps the target stream in
 * ProgressOutputStream, which forwards bytes to it, counts what was written and calls
 * ProgressListener with the running count and the entity's content length after each write. The
 * listener therefore runs on whichever thread writes the entity.
 */
package com.melderio.yingxia.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
	private final ProgressListener listener;

	public ProgressMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public ProgressMultipartEntity(final HttpMultipartMode mode,
			final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public ProgressMultipartEntity(HttpMultipartMode mode, final String boundary,
			final Charset charset, final ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		super.writeTo(new ProgressOutputStream(outstream, this, listener));
	}

	public static interface ProgressListener {
		void onProgress(int progress, int total);
	}

	public static class ProgressOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private int transferred;
		private int total;

		public ProgressOutputStream(final OutputStream out,
				final ProgressMultipartEntity entity,
				final ProgressListener listener) {
			super(out);
			this.listener = listener;
			transferred = 0;
			// The total is read once, when writeTo creates the stream, and cast to int.
			total = (int) entity.getContentLength();
		}

		@Override
		public void write(final byte[] b, final int off, final int len)
				throws IOException {
			// FilterOutputStream.write(byte[]) calls this method, so whole-array writes are
			// counted once here and go to the underlying stream in one call rather than byte by
			// byte.
			out.write(b, off, len);
			transferred += len;
			// A null listener is allowed; bytes are still written and counted.
			if (this.listener != null) {
				this.listener.onProgress(transferred, total);
			}
		}

		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			transferred += 1;
			if (this.listener != null) {
				this.listener.onProgress(transferred, total);
			}
		}

	}

}
