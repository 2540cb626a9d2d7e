/*
 * Response wrapper that diverts all body output into the given stream, while headers and status
 * still go to the wrapped response.
 */
package com.calnera.jsystem.ws.impl.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wrapper which captures output.
 */
public class JsonResponseWrapper extends HttpServletResponseWrapper {

	private OutputStream _outputStream;

	public JsonResponseWrapper(HttpServletResponse response,
			OutputStream outputStream) {
		super(response);
		_outputStream = outputStream;
	}

	public ServletOutputStream getOutputStream() {
		return new ServletOutputStream() {
			public void write(int b) throws IOException {
				_outputStream.write(b);
			}

			/**
			 * The output goes to memory, so a write never blocks.
			 */
			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener writeListener) {
				throw new IllegalStateException("Non-blocking writes are not supported");
			}
		};
	}

	public PrintWriter getWriter() {
		// Each call makes a new writer, and its text reaches the capture stream only once that
		// writer is flushed or closed.
		return new PrintWriter(getOutputStream());
	}
}
