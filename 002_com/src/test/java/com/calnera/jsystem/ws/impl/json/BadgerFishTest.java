/*
 * Converts BadgerFish JSON to XML and XML back to JSON, comparing exact strings. toXml parses
 * UTF-8 bytes and trims the result; toJson writes into a string. The cases cover prefixed and
 * default namespaces, attributes, repeated elements as arrays, escapes, and number and boolean
 * literals. Malformed input must raise the generated parser's own errors.
 */
package com.calnera.jsystem.ws.impl.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * BadgerFish JSON to XML (BadgerFishProcessor over the generated token manager) and back
 * (BadgerFishWriter).
 */
public class BadgerFishTest
{
    static String toXml(String json) throws Exception
    {
        return BadgerFishProcessor.processJsonInput(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))
            .toString("UTF-8").trim();
    }

    static String toJson(String xml) throws Exception
    {
        StringWriter json = new StringWriter();
        BadgerFishWriter.write(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), json);
        return json.toString();
    }

    @Test
    public void jsonBecomesXmlWithNamespacesAttributesArraysAndEscapes() throws Exception
    {
        // An array under one key becomes repeated elements with that name. A single-quoted value
        // is accepted like a double-quoted one.
        assertEquals("<p:r xmlns:p=\"urn:p\"><p:i>1</p:i><p:i>two</p:i></p:r>",
            toXml("{\"p:r\":{\"@xmlns\":{\"p\":\"urn:p\"},\"p:i\":[{\"$\":1},{\"$\":'two'}]}}"));
        // Attributes and the default namespace may come after the element's text.
        assertEquals("<r xmlns=\"urn:d\" a=\"x&lt;&quot;\">t</r>",
            toXml("{r:{\"$\":\"t\",\"@a\":\"x<\\\"\",\"@xmlns\":{\"$\":\"urn:d\"}}}"));
        assertEquals("<r>line\n\u00e9\u6771 \\/ true</r>", toXml("{\"r\":{\"$\":\"line\\n\\u00e9\u6771 \\\\\\/ true\"}}"));
        // Numbers and booleans keep their literal spelling as element text: -1.5e3 stays -1.5e3,
        // not -1500.
        assertEquals("<r><n>-1.5e3</n><b>false</b></r>", toXml("{\"r\":{\"n\":{\"$\":-1.5e3},\"b\":{\"$\":false}}}"));
    }

    @Test
    public void malformedJsonIsRefused() throws Exception
    {
        // Each case is wrong in one way: a missing final brace, an unclosed array, an object as
        // text, a unicode escape with two digits, and a missing colon. Either the parser or the
        // token manager may refuse a case, so both errors count.
        for (String json : new String[] {"{\"r\":{\"$\":\"t\"}", "{\"r\":[1}", "{\"r\":{\"$\":{\"x\":1}}}", "{\"r\":{\"$\":\"\\u00\"}}", "{\"r\" \"t\"}"})
        {
            try
            {
                toXml(json);
                fail(json + " is accepted");
            }
            catch (ParseException | TokenMgrError expected)
            {
            }
        }
    }

    @Test
    public void xmlBecomesJsonWithTextBesideChildrenArraysAndEscapes() throws Exception
    {
        // Text beside a child element goes under $ next to the child's key; an empty element
        // becomes {}.
        assertEquals("{\"a\":{\"$\":\"t\",\"b\":{}}}", toJson("<a>t<b/></a>"));
        // The default namespace is written as @xmlns with a $ key and the attribute as @k. The
        // repeated i elements become an array, and their numeric text stays a string.
        assertEquals("{\"r\":{\"@xmlns\":{\"$\":\"urn:d\"},\"@k\":\"v\",\"i\":[{\"$\":\"1\"},{\"$\":\"2\"}]}}",
            toJson("<r xmlns='urn:d' k='v'><i>1</i><i>2</i></r>"));
        assertEquals("{\"r\":{\"$\":\"\\\"q\\\"\\n\\u003c\u00e9\u6771\"}}", toJson("<r>\"q\"\n&lt;\u00e9\u6771</r>"));
    }
}
