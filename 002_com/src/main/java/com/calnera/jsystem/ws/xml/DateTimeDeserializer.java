/*
 * Reads one XML element holding a timestamp and returns it as a GregorianCalendar, or null when
 * the element carries xsi:nil. deserialize resets the per-call state and runs the SAX parse,
 * during which startElement and characters fill _buffer and _nil. It then picks a SimpleDateFormat
 * by the text's length and suffix. A trailing offset such as +05:00 becomes the zone of both the
 * formatter and the calendar, going through convert2TimeZone when no zone is found by ID.
 */
package com.calnera.jsystem.ws.xml;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.xml.SAXReader;

import java.io.Reader;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DateTimeDeserializer extends DefaultHandler implements
		IXmlDeserializer {

	/**
	 * Text of the single element; it stays null until startElement runs, and a second element is
	 * refused while it is set.
	 */
	private StringBuffer _buffer;
	private SAXReader _reader = new SAXReader();
	private boolean _nil = false;

	public DateTimeDeserializer() {
		_reader.setContentHandler(this);
		_reader.setErrorHandler(this);
	}

	public Object deserialize(Reader reader) throws XmlDeserializationException {
		try {
			// Both fields are reset so the same instance can parse again; the reader stays bound
			// to this handler.
			_buffer = null;
			_nil = false;

			_reader.parse(new InputSource(reader));
			if (_nil) {
				return null;
			} else {
				String strRepr = _buffer.toString();
				String pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
				SimpleDateFormat formatter = new SimpleDateFormat(pattern);
				formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

				TimeZone tz = null;
				// 21 - 2 = 19 characters is a bare date and time with no zone, in the form
				// yyyy-MM-ddTHH:mm:ss; this pattern sets no zone, so the text is read in the JVM
				// default zone while the calendar below still uses GMT.
				if (strRepr.length() == "yyyy-MM-dd'T'HH:mm:ss".length() - 2) {
					formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				} else if (strRepr.length() > pattern.length() - 4) {
					// Index 23 is the last character of a 24-character millisecond form ending in
					// .SSSZ; for a 25-character offset form ending in +05:00 it yields "00", which
					// selects this offset branch.
					if (!strRepr.substring(pattern.length() - 1).equals("Z")) {
						// check for the good timezone: the offset is the last six characters, sign
						// included, as in +05:00
						String timezone = strRepr.substring(strRepr.length()
								- 6);

						String timezoneGMT = "GMT" + timezone;
						tz = TimeZone.getTimeZone(timezoneGMT);
						if (tz == null) {
							tz = convert2TimeZone(timezoneGMT
									.substring("GMT".length()));
						}

						pattern = "yyyy-MM-dd'T'HH:mm:ss";
						formatter = new SimpleDateFormat(pattern);
						formatter.setTimeZone(tz);

						// Keeps the first 19 characters (21 - 2), dropping the offset, which the
						// formatter's zone now carries.
						strRepr = strRepr.substring(0, pattern.length() - 2);
					} else {
						formatter = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					}
				}

				if (tz == null) {
					tz = TimeZone.getTimeZone("GMT");
				}

				// The calendar takes the parsed zone so its fields show local time at that offset,
				// while its instant comes from the parsed Date.
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTimeZone(tz);

				Date date = null;
				synchronized (formatter) {
					date = formatter.parse(strRepr);
				}

				calendar.setTime(date);
				return calendar;
			}
		} catch (Exception ex) {
			throw new XmlDeserializationException(ex);
		}
	}

	public void startElement(String namespaceURI, String localName,
			String qname, Attributes attributes) throws SAXException {
		if (_buffer != null) {
			// Only one element is accepted; any second start tag, nested or not, finds _buffer
			// already set.
			throw new SAXException("Nested elements inside an int");
		}

		if (attributes.getIndex(Namespace.NS_XSI.getNamespaceURI(), "nil") != -1) {
			_nil = true;
		}

		_buffer = new StringBuffer();
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text inside a nil element is dropped.
		if (!_nil) {
			_buffer.append(new String(ch, start, length));
		}
	}

	/**
	 * Created lazily inside convert2TimeZone, whose static synchronized lock guards that first
	 * creation.
	 */
	private static NumberFormat numberFormat;

	/**
	 * Converts an offset string of the form +/-HH:MM, +/-HHMM or +/-HH into a
	 * custom time zone. Returns null if the sign is missing or a number cannot
	 * be parsed.
	 */
	private static final synchronized TimeZone convert2TimeZone(String ID) {
		int sign = 0;

		if (ID.charAt(0) == '-') {
			sign = 1;
		} else if (ID.charAt(0) != '+') {
			return null;
		}

		if (numberFormat == null) {
			numberFormat = NumberFormat.getInstance();
			numberFormat.setParseIntegerOnly(true);
		}

		// Parsing starts at index 1, just after the sign.
		ParsePosition pp = new ParsePosition(1);
		int oldIndex;
		Number value;
		int h = 0;
		int m = 0;

		synchronized (numberFormat) {
			oldIndex = pp.getIndex();
			value = numberFormat.parse(ID, pp);
			if (value == null) {
				return null;
			}
			h = value.intValue();
			// Example "+05:30": 5 is read and ':' follows, so h becomes 300 and the next number
			// gives m = 30, a total of 330 minutes.
			if (pp.getIndex() < ID.length() && ID.charAt(pp.getIndex()) == ':') {
				h *= 60;
				pp.setIndex(pp.getIndex() + 1);
				value = numberFormat.parse(ID, pp);
				if (value == null) {
					return null;
				}
				m = value.intValue();
			} else if (h < 30 && pp.getIndex() - oldIndex <= 2) {
				h *= 60;
			} else {
				// Otherwise the digits are read as HHMM: "+0530" parses as 530, giving m = 30 and
				// h = 5 * 60 = 300.
				m = h % 100;
				h /= 100;
				h *= 60;
			}
		}
		// A leading '-' negates both parts, so "-05:30" gives -330 minutes.
		if (sign != 0) {
			h = -h;
			m = -m;
		}
		// Minutes times 60000 gives milliseconds: 330 minutes is 19,800,000 ms.
		return new SimpleTimeZone((h + m) * 60000, "Custom");
	}
}
