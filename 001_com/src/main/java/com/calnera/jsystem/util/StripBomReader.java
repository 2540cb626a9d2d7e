/*
 * Removes a leading U+FEFF. The first read call of either kind takes one character and pushes it
 * back unless it is the mark, so later reads see the stream unchanged.
 */
package com.calnera.jsystem.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Drops a byte order mark (U+FEFF) found at the start of the wrapped reader.
 */
public class StripBomReader extends FilterReader
{
	private boolean _started;

	public StripBomReader(Reader reader)
	{
		// One character of pushback is enough, because only the first character is ever returned
		// to the stream.
		super(new PushbackReader(reader, 1));
	}

	private void skipBom() throws IOException
	{
		if (!_started)
		{
			_started = true;
			int c = in.read();
			if (c != -1 && c != '\uFEFF')
			{
				((PushbackReader) in).unread(c);
			}
		}
	}

	@Override
	public int read() throws IOException
	{
		skipBom();
		return in.read();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		skipBom();
		return in.read(cbuf, off, len);
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}
}
