/*
 * Exercises three deserializers on small XML strings: dateTime values under a server zone forced
 * to America/New_York, the boolean literals, and a string-array deserializer reused after a failed
 * read. read wraps a value in an element and turns the returned calendar into an Instant. Results
 * therefore compare as instants, independent of the calendar's zone.
 */
package com.calnera.jsystem.ws.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.calnera.jsystem.ws.XmlDeserializationException;

import java.io.StringReader;
import java.time.Instant;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * xs:dateTime values read the same instant whatever the server's own time zone; xs:boolean takes
 * its four literals; a string array deserializer reads again after a failed call.
 */
public class DateTimeDeserializerTest
{
    static Instant read(String value) throws Exception
    {
        return ((GregorianCalendar) new DateTimeDeserializer().deserialize(new StringReader("<d>" + value + "</d>"))).toInstant();
    }

    @Test
    public void zonesAndOffsetsGiveTheSameInstantInAnyServerZone() throws Exception
    {
        TimeZone saved = TimeZone.getDefault();
        // A zone away from UTC, so reading in local time instead of the value's own offset would
        // shift the instant. The default is JVM-wide, hence the restore in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try
        {
            assertEquals(Instant.parse("2024-01-01T10:00:00Z"), read("2024-01-01T10:00:00Z"));
            assertEquals(Instant.parse("2024-01-01T10:00:00.250Z"), read("2024-01-01T10:00:00.250Z"));
            // +05:00 is five hours ahead of UTC, so 10:00 there is 05:00Z.
            assertEquals(Instant.parse("2024-01-01T05:00:00Z"), read("2024-01-01T10:00:00+05:00"));
            // -05:30 is behind UTC, so 10:00 there is 15:30Z.
            assertEquals(Instant.parse("2024-01-01T15:30:00Z"), read("2024-01-01T10:00:00-05:30"));
            // xsi:nil gives null rather than a calendar.
            assertNull(new DateTimeDeserializer().deserialize(new StringReader(
                "<d xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:nil='true'/>")));
        }
        finally
        {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void booleanTakesTheSchemaLiterals() throws Exception
    {
        String[] literals = {"true", "1", "false", "0"};
        for (int i = 0; i < literals.length; i++)
        {
            // Indexes 0 and 1 hold the true literals, so i < 2 is the expected value.
            assertEquals(literals[i], i < 2, new BooleanDeserializer().deserialize(new StringReader("<b>" + literals[i] + "</b>")));
        }
    }

    @Test
    public void stringArrayReadsAgainAfterAFailure() throws Exception
    {
        StringArrayDeserializer strings = new StringArrayDeserializer();
        // Each item carries this namespace; the same start tag opens both items below.
        String item = "<item xmlns='http://www.3ds.com/xsd/3DXML'>";
        try
        {
            // The document ends inside an unclosed item, so the read fails.
            strings.deserialize(new StringReader("<a>" + item + "cut"));
            fail("a cut document gives an array");
        }
        catch (XmlDeserializationException expected)
        {
        }
        // The same instance then reads a complete document, so the failure left nothing that
        // spoils the next call.
        assertArrayEquals(new String[] {"x", "y"}, (String[]) strings.deserialize(new StringReader("<a>" + item + "x</item>" + item + "y</item></a>")));
    }
}
