/*
 * Runs the diff, transform and DOM-print command-line tools the way a user would, by calling their
 * main2 entry points with argument arrays, and checks their exit codes and captured standard
 * output. A one-time setup writes the XML, stylesheet, schema and list fixtures into one directory
 * before any test runs, and each test reads them by path. run swaps System.out for an in-memory
 * stream around a single tool call and stores the text in the static out field, so an assertion on
 * out has to follow the run it checks and come before the next run. Across the assertions, 0 means
 * success or no difference, 1 means a difference or a validation failure, and 2 means bad
 * arguments.
 */
package com.calnera.jsystem.xml.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The three tools as a user runs them, through main2, on files under target/tools (paths
 * relative to the module directory, where the tests run).
 */
public class XmlToolsTest
{
    /**
     * The trailing slash is needed because every path is built by plain concatenation, as DIR +
     * name.
     */
    static final String DIR = "target/tools/";
    /**
     * Shared by all tests and overwritten by every call to run, so it only describes the most
     * recent run.
     */
    static String out;

    static void write(String name, String text) throws Exception
    {
        // Encodes explicitly as UTF-8 so the fixtures do not depend on the platform charset; an
        // existing file is overwritten.
        Files.write(new File(DIR + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a tool, keeps what it printed in out and returns its exit code. */
    static int run(IntSupplier tool)
    {
        // Kept so that the finally block can restore the real standard output even when the tool
        // throws; otherwise later output would go into a discarded buffer.
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before it is read in finally.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            return tool.getAsInt();
        }
        finally
        {
            System.setOut(saved);
            // Assigned in finally, so out also holds the partial output of a tool that threw.
            out = buffer.toString();
        }
    }

    static int diff(String... args)
    {
        // main2 returns an int exit code, which run passes back unchanged.
        return run(() -> DiffMain.main2(args));
    }

    /**
     * Runs once, before every test; mkdirs creates target/tools together with any missing parents.
     */
    @BeforeClass
    public static void files() throws Exception
    {
        new File(DIR).mkdirs();
        // a.xml matches b.xml except for the prefix, the XML declaration, the indentation, the
        // comment, the CDATA section and the attribute order, so a default diff finds them equal.
        write("a.xml", "<?xml version='1.0'?>\n<a:r xmlns:a='urn:x' k='1'>\n  <!-- c -->\n  <a:i p='1' q='2'>one <![CDATA[two]]></a:i>\n</a:r>\n");
        // b.xml is the reference form: c.xml changes the text, d.xml adds an unused namespace
        // declaration, and e.xml changes attribute k.
        write("b.xml", "<r xmlns='urn:x' k='1'><i q='2' p='1'>one two</i></r>");
        write("c.xml", "<r xmlns='urn:x' k='1'><i q='2' p='1'>one three</i></r>");
        write("d.xml", "<r xmlns='urn:x' xmlns:z='urn:z' k='1'><i q='2' p='1'>one two</i></r>");
        write("e.xml", "<r xmlns='urn:x' k='2'><i q='2' p='1'>one two</i></r>");
        // The stylesheet's parameter p defaults to 'none', and it outputs an out element that
        // holds the string value of the first x:i. exclude-result-prefixes keeps the x declaration
        // off out, so the output matches the expected text exactly.
        write("style.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:x='urn:x' exclude-result-prefixes='x'>"
            + "<xsl:param name='p' select=\"'none'\"/>"
            + "<xsl:template match='/'><out p='{$p}'><xsl:value-of select='//x:i'/></out></xsl:template></xsl:stylesheet>");
        // s.xsd pulls in inc.xsd by a relative location, so the schema only loads if that include
        // is resolved next to s.xsd; doc must hold one int child n.
        write("s.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:p' elementFormDefault='qualified'>"
            + "<xs:include schemaLocation='inc.xsd'/>"
            + "<xs:element name='doc'><xs:complexType><xs:sequence><xs:element name='n' type='xs:int'/></xs:sequence></xs:complexType></xs:element></xs:schema>");
        write("inc.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:p'><xs:element name='other'/></xs:schema>");
        write("good.xml", "<doc xmlns='urn:p'><n>1</n></doc>");
        write("bad.xml", "<doc xmlns='urn:p'><n>notanumber</n></doc>");
        // The schemaLocation pair maps urn:p to s.xsd relative to the document, which sits in the
        // same directory.
        write("located.xml", "<doc xmlns='urn:p' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='urn:p s.xsd'><n>2</n></doc>");
        write("located-bad.xml", "<doc xmlns='urn:p' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='urn:p s.xsd'><n>x</n></doc>");
        // The list names two files one per line, with a blank line between them, and each name
        // carries the DIR prefix like a command-line path.
        write("list.txt", DIR + "good.xml\n\n" + DIR + "bad.xml\n");
    }

    @Test
    public void diffIgnoresPrefixesWhiteSpaceCommentsAndCData()
    {
        // Exit 0 means the tool found no difference.
        assertEquals(0, diff(DIR + "a.xml", DIR + "b.xml"));
        assertFalse(out.contains("different"));
    }

    @Test
    public void diffReportsAChangeWithBothPositions()
    {
        // The root is on the second line of a.xml but the first line of e.xml, so the report has
        // to give each file's own position; k="2" is the changed value.
        assertEquals(1, diff(DIR + "a.xml", DIR + "e.xml"));
        assertTrue(out, out.contains("a.xml(2, ") && out.contains("e.xml(1, ") && out.contains("k=\"2\""));
        assertEquals(1, diff(DIR + "b.xml", DIR + "c.xml"));
        assertTrue(out, out.contains("\"one three\""));
    }

    @Test
    public void diffOptionsChangeWhatCounts()
    {
        // Each option set to false turns one normalization off, so the comment, the CDATA split,
        // the whitespace text and the prefix each make a.xml and b.xml differ again.
        assertEquals(1, diff("-comment", "false", DIR + "a.xml", DIR + "b.xml"));
        assertEquals(1, diff("-cdata", "false", DIR + "a.xml", DIR + "b.xml"));
        assertEquals(1, diff("-whitespace", "false", DIR + "a.xml", DIR + "b.xml"));
        assertEquals(1, diff("-prefix", "false", DIR + "a.xml", DIR + "b.xml"));
        // d.xml only adds xmlns:z, which is ignored by default and counted once -xmlns is false.
        assertEquals(0, diff(DIR + "b.xml", DIR + "d.xml"));
        assertEquals(1, diff("-xmlns", "false", DIR + "b.xml", DIR + "d.xml"));
    }

    @Test
    public void diffBadArgumentsPrintTheUsage()
    {
        // A lone file, a non-boolean option value and an unknown option each give exit code 2.
        assertEquals(2, diff(DIR + "a.xml"));
        assertTrue(out.contains("Possible options"));
        assertEquals(2, diff("-cdata", "yes", DIR + "a.xml", DIR + "b.xml"));
        assertEquals(2, diff("-bogus", DIR + "a.xml", DIR + "b.xml"));
    }

    @Test
    public void transformWritesEachFormatWithParameters() throws Exception
    {
        String[] formats = {"xml", "html", "text"};
        String[] expected = {"<out p=\"v\">one two</out>", "<out p=\"v\">one two</out>", "one two"};
        for (int i = 0; i < formats.length; i++)
        {
            String target = DIR + "out." + formats[i];
            // -param takes a name and then a value, so p becomes v and shows up in the out
            // attribute.
            String[] args = {"-format", formats[i], "-param", "p", "v", "-out", target, DIR + "b.xml", DIR + "style.xsl"};
            assertEquals(0, run(() -> TransformMain.main2(args)));
            String text = new String(Files.readAllBytes(new File(target).toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains(expected[i]));
        }
        // An html root still prints as XML that parses back. A second run in the same JVM still
        // prints to standard output.
        write("html.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'><html><br/></html></xsl:template></xsl:stylesheet>");
        // Adding the two exit codes makes the lambda return 0 only when both runs return 0;
        // neither run uses -out, so both print into the same captured output.
        assertEquals(0, run(() -> TransformMain.main2(new String[] {"-format", "xml", DIR + "b.xml", DIR + "html.xsl"})
            + TransformMain.main2(new String[] {"-format", "text", DIR + "b.xml", DIR + "style.xsl"})));
        assertTrue(out, out.contains("<?xml") && out.contains("<html><br/></html>") && out.contains("one two"));
        // An unknown format is a usage error.
        assertEquals(2, run(() -> TransformMain.main2(new String[] {"-format", "pdf", DIR + "b.xml", DIR + "style.xsl"})));
    }

    @Test
    public void domPrintValidatesAgainstAPreloadedSchemaWithIncludes()
    {
        // -l loads s.xsd before parsing, and the valid document is then printed.
        assertEquals(0, run(() -> DOMPrintMain.main2(new String[] {"-l", DIR + "s.xsd", DIR + "good.xml"})));
        assertTrue(out, out.contains("<n>1</n>"));
        // The list's second file is invalid: it fails, and the first document is not printed again.
        assertEquals(1, run(() -> DOMPrintMain.main2(new String[] {"-l", DIR + "s.xsd", "-L", DIR + "list.txt"})));
        assertTrue(out, out.contains("good.xml") && out.contains("bad.xml") && out.contains("DOMPrint has failed"));
        // The first and last index are equal only when the element appears at most once.
        assertEquals(out.indexOf("<n>1</n>"), out.lastIndexOf("<n>1</n>"));
    }

    @Test
    public void domPrintValidatesAgainstTheSchemaLocation()
    {
        // -v validates against the schema that the document names itself.
        assertEquals(0, run(() -> DOMPrintMain.main2(new String[] {"-v", DIR + "located.xml"})));
        assertTrue(out, out.contains("<n>2</n>"));
        assertEquals(1, run(() -> DOMPrintMain.main2(new String[] {"-v", DIR + "located-bad.xml"})));
        // -l followed by only one path is a usage error.
        assertEquals(2, run(() -> DOMPrintMain.main2(new String[] {"-l", DIR + "good.xml"})));
    }
}
