/*
 * Request wrapper that substitutes a new body and content type. getInputStream, the Content-Type
 * header and getContentType report the replacement, and every other call goes to the wrapped
 * request. Every stream returned here reads from the same underlying stream, so bytes consumed
 * through one are gone for the others.
 */
package com.calnera.jsystem.ws.impl.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrap request which is based on JSON.
 */
public class JsonRequestWrapper extends HttpServletRequestWrapper {

	private InputStream _inputStream;

	private String _contentType;

	public JsonRequestWrapper(HttpServletRequest request, InputStream inputStream,
			String contentType) {
		super(request);
		_inputStream = inputStream;
		_contentType = contentType;
	}

	public ServletInputStream getInputStream() throws IOException {
		return new ServletInputStream() {
			public int read() throws IOException {
				return _inputStream.read();
			}

			public synchronized int available() throws IOException {
				return _inputStream.available();
			}

			public boolean isFinished() {
				try {
					// Finished means nothing is reported available; an IOException also counts as
					// finished.
					return _inputStream.available() == 0;
				} catch (IOException e) {
					return true;
				}
			}

			/**
			 * The body is already in memory, so a read never blocks.
			 */
			public boolean isReady() {
				return true;
			}

			public void setReadListener(ReadListener readListener) {
				throw new IllegalStateException("Non-blocking reads are not supported");
			}
		};
	}

	public String getHeader(String key) {
		// Only the exact spelling "Content-Type" is replaced.
		if (HttpHeader.CONTENT_TYPE.equals(key)) {
			return _contentType;
		}
		return super.getHeader(key);
	}

	/**
	 * The replacement content type, as the header gives it.
	 */
	public String getContentType() {
		return _contentType;
	}

	public BufferedReader getReader() throws IOException {
		// Decodes with the platform default charset, since none is given.
		return new BufferedReader(new InputStreamReader(getInputStream()));
	}
}
