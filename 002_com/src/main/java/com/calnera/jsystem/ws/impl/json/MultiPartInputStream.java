/*
 * Rewrites an MTOM multipart stream as it is read, translating only the XOP root part between JSON
 * and XML and copying other parts byte for byte. read is a state machine: EXPECT_PART copies bytes
 * while matching the boundary, translateHeader rewrites the part headers for PROCESS_HEADER to
 * emit, PROCESS_SOAP emits the converted body, and END emits the closing marker. _matchCount is
 * shared with BoundedInputStream, so each resets it first.
 */
package com.calnera.jsystem.ws.impl.json;

import com.calnera.jsystem.ws.utils.ErrorUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;

/**
 * Extract XOP portion from a multipart stream.
 */
public class MultiPartInputStream extends InputStream {

	private static class State {

		static final State EXPECT_PART = new State("EXPECT_PART");

		static final State PROCESS_HEADER = new State("PROCESS_HEADER");

		static final State PROCESS_SOAP = new State("PROCESS_SOAP");

		static final State END = new State("END");

		private String name;

		private State(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * CR LF CR LF, the blank line that ends a part's header block.
	 */
	private static final byte[] HEADER_BLOCK_END = new byte[] { 13, 10, 13, 10 };

	private static final String CONTENT_TYPE = "Content-Type";

	private InputStream _stream;

	private byte[] _boundary;

	private byte[] _buffer;

	private byte[] _soapBuffer;

	private byte[] _headerBuffer;

	private int _pos;

	private int _soapPos;

	private int _headerPos;

	private int _bufferSize;

	private State _state;

	private boolean _jsonToXml;

	private int _matchCount;

	private boolean _translate;

	/**
	 * Returns bytes up to and including the first occurrence of the pattern, then end of stream,
	 * so a reader that buffers ahead cannot take bytes past the pattern.
	 */
	private class BoundedInputStream extends InputStream {
		private byte[] _pattern;

		public BoundedInputStream(byte[] pattern) {
			_pattern = pattern;
			_matchCount = 0;
		}

		public int read() throws IOException {
			if (_matchCount == _pattern.length) {
				return -1;
			}
			int i = nextByte();
			if (i == _pattern[_matchCount]) {
				_matchCount++;
			} else {
				_matchCount = 0;
			}
			return i;
		}

		public synchronized int available() {
			return 1;
		}
	}

	public MultiPartInputStream(InputStream stream, Map m, boolean jsonToXml) {
		_stream = stream;
		_jsonToXml = jsonToXml;
		_state = State.EXPECT_PART;
		_buffer = new byte[4096];
		_bufferSize = 0;
		try {
			String b = (String) m.get(HttpHeader.FIELD_BOUNDARY);
			if (b == null) {
				throw new IllegalArgumentException(
						"Cannot find multipart boundary: " + m);
			}
			// For boundary=b1 the delimiter searched for is "--b1".
			_boundary = ("--" + b.trim()).getBytes(ErrorUtils.UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(
					"Cannot find multipart boundary: " + m, e);
		}
	}

	private byte[] readStream(InputStream stream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int c;
		while ((c = stream.read()) != -1) {
			baos.write(c);
		}
		return baos.toByteArray();
	}

	private int nextByte() throws IOException {
		// At end of stream _bufferSize becomes -1, so _pos 0 no longer equals it and later calls
		// return -1 without reading again.
		if (_pos == _bufferSize) {
			_bufferSize = _stream.read(_buffer);
			_pos = 0;
		}
		if (_pos < _bufferSize) {
			return _buffer[_pos++] & 0xFF;
		}
		return -1;
	}

	public int read() throws IOException {
		if (_state == State.EXPECT_PART) {
			// The full boundary has already reached the caller, so the header block that follows
			// is replaced before any more output.
			if (_matchCount == _boundary.length) {
				_matchCount = 0;
				translateHeader();
				return read();
			}
			int i = nextByte();
			_matchCount = (i == _boundary[_matchCount]) ? _matchCount + 1 : 0;
			return i;
		} else if (_state == State.PROCESS_HEADER) {
			if (_headerPos < _headerBuffer.length) {
				return _headerBuffer[_headerPos++] & 0xFF;
			}
			// Untranslated parts go back to EXPECT_PART, and their body is copied up to the next
			// boundary.
			if (_translate) {
				translateSoap();
				_state = State.PROCESS_SOAP;
			} else {
				_matchCount = 0;
				_state = State.EXPECT_PART;
			}
			return read();
		} else if (_state == State.PROCESS_SOAP) {
			if (_soapPos < _soapBuffer.length) {
				return _soapBuffer[_soapPos++] & 0xFF;
			}
			// The converted body already ends with the boundary, so the next header block follows
			// directly.
			_matchCount = 0;
			translateHeader();
			return read();
		} else if (_state == State.END) {
			if (_headerPos < _headerBuffer.length) {
				return _headerBuffer[_headerPos++] & 0xFF;
			} else {
				return -1;
			}
		}
		return -1;
	}

	private void translateHeader() throws IOException {
		// The first line is the rest of the boundary line, and each line is written back with
		// CRLF, so the original line breaks survive.
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(
				new BoundedInputStream(HEADER_BLOCK_END), ErrorUtils.UTF8));
		String l;
		ByteArrayOutputStream bar = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(bar,
				ErrorUtils.UTF8));
		_state = State.PROCESS_HEADER;
		while ((l = reader.readLine()) != null) {
			if (l.startsWith(HttpHeader.CONTENT_TYPE)) {
				Map m = HttpHeader.parse(l);
				String t1 = (String) m.get(HttpHeader.HEADER_VALUE);
				String t2 = (String) m.get(HttpHeader.FIELD_TYPE);
				// JSON to XML relabels an application/xop+xml part of type application/json as
				// text/xml, and XML to JSON does the reverse. The rebuilt header may reorder and
				// quote parameters, while any other Content-Type line is copied unchanged.
				if (_jsonToXml) {
					if (HttpHeader.CONTENT_TYPE_JSON.equals(t2)
							&& HttpHeader.CONTENT_TYPE_XOP.equals(t1)) {
						JsonFilter.debug("json part: " + m);
						m.put(HttpHeader.FIELD_TYPE,
								HttpHeader.CONTENT_TYPE_XML);
						writer.print(HttpHeader.generate(m) + "\r\n");
						_translate = true;
					} else {
						JsonFilter.debug("binary part: " + m);
						_translate = false;
						writer.print(l + "\r\n");
					}
				} else {
					if (HttpHeader.CONTENT_TYPE_XML.equals(t2)
							&& HttpHeader.CONTENT_TYPE_XOP.equals(t1)) {
						JsonFilter.debug("xml part: " + m);
						m.put(HttpHeader.FIELD_TYPE,
								HttpHeader.CONTENT_TYPE_JSON);
						writer.print(HttpHeader.generate(m) + "\r\n");
						_translate = true;
					} else {
						JsonFilter.debug("binary part: " + m);
						_translate = false;
						writer.print(l + "\r\n");
					}
				}
			} else {
				// "--" is what remains of a closing delimiter such as "--b1--"; after it, only the
				// buffered text is returned.
				if ("--".equals(l)) {
					writer.print(l);
					_state = State.END;
					break;
				} else {
					writer.print(l + "\r\n");
				}
			}
		}
		if (_state == State.END) {
			writer.flush();
			JsonFilter.debug("mtom end: ["
					+ new String(bar.toByteArray(), ErrorUtils.UTF8) + "]");
		} else {
			writer.flush();
			JsonFilter.debug("mtom headers: ["
					+ new String(bar.toByteArray(), ErrorUtils.UTF8) + "]");
		}
		_headerPos = 0;
		_headerBuffer = bar.toByteArray();
	}

	private void translateSoap() throws IOException {
		try {
			// The bounded read includes the boundary bytes, so they are cut before conversion and
			// written back after a CRLF for translateHeader to follow.
			byte[] soap = readStream(new BoundedInputStream(_boundary));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (_jsonToXml) {
				out = BadgerFishProcessor.processJsonInput(new ByteArrayInputStream(
						soap, 0, soap.length - _boundary.length));
			} else {
				Writer writer = new OutputStreamWriter(out);
				BadgerFishWriter.write(new ByteArrayInputStream(soap, 0, soap.length
						- _boundary.length), writer);
				writer.flush();
			}
			JsonFilter.debug("translation: ["
					+ new String(out.toByteArray(), ErrorUtils.UTF8) + "]");
			out.write("\r\n".getBytes());
			out.write(_boundary);
			_soapBuffer = out.toByteArray();
		} catch (Throwable e) {
			throw new IOException(e.toString());
		}
	}

	public synchronized int available() throws IOException {
		return 1;
	}
}
