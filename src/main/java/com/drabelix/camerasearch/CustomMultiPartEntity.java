/*
 * Wraps the stream given to writeTo in a counting filter, so the multipart body goes out unchanged
 * while the listener gets the running total after each write. The total restarts at zero on every
 * writeTo call.
 */
package com.drabelix.camerasearch;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A MultipartEntity that tells its ProgressListener the running count of bytes written while
 * writeTo sends the body.
 */
public class CustomMultiPartEntity extends MultipartEntity {
	private final ProgressListener listener;

	public CustomMultiPartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A new filter is made on each call, so each write of the body reports its counts from
		// zero.
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// This writes to out directly instead of calling super.write. FilterOutputStream's
				// array write calls write(int) once per byte, so with super.write each byte would
				// be counted twice.
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}

	public interface ProgressListener {
		void transferred(long num);
	}
}
