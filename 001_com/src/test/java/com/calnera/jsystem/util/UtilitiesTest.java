/*
 * Tests the utility layer: message lookup from catalogue files on disk and in a jar, legacy trace
 * output checked in a separate JVM that runs this class's main, a scramble and unscramble round
 * trip, and encoding name mapping.
 */
package com.calnera.jsystem.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnera.jsystem.nls.MsgCatalog;
import com.calnera.jsystem.nls.NlsException;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.lanvebex.infra.scrambling.ScramblingException;
import com.lanvebex.infra.scrambling.ScramblingFactory;
import com.lanvebex.infra.scrambling.itf.IScrambling;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/**
 * Message catalogues, legacy traces, scrambling and encoding names.
 */
public class UtilitiesTest
{
    @Test
    public void messageCatalogIsFoundThroughCATInstallPath() throws Exception
    {
        // Builds an install tree with a default catalogue, a French one in a subfolder named
        // French, and a catalogue that has only a default file.
        Path root = Files.createTempDirectory("install");
        Path catalogs = Files.createDirectories(root.resolve("resources/msgcatalog"));
        // Each file holds // comment lines and key = "value"; entries, with \" escaping a quote
        // inside a value, as the Bye assertion shows.
        Files.write(catalogs.resolve("Greetings.CATNls"),
            "// greetings used by the tests\nHello = \"Hello, world\";\nBye   = \"Bye \\\"now\\\"\";\n".getBytes(StandardCharsets.UTF_8));
        Files.write(Files.createDirectories(catalogs.resolve("French")).resolve("Greetings.CATNls"),
            "// salutations pour les tests\nBye = \"Au revoir\";\n".getBytes(StandardCharsets.UTF_8));
        Files.write(catalogs.resolve("English.CATNls"), "// only in English\nHello = \"Hello from English\";\n".getBytes(StandardCharsets.UTF_8));
        // System properties are JVM-wide, so this install path stays set for any later test in the
        // same JVM.
        System.setProperty("CATInstallPath", root.toString());
        assertEquals("Hello, world", MsgCatalog.getMessage("en", "Greetings", "Hello"));
        assertEquals("Bye \"now\"", MsgCatalog.getMessage("en", "Greetings", "Bye"));
        assertEquals("Au revoir", MsgCatalog.getMessage("fr", "Greetings", "Bye"));
        // A key the French catalogue lacks comes from the English one.
        assertEquals("Hello, world", MsgCatalog.getMessage("fr", "Greetings", "Hello"));
        // So does a catalogue that has no French file at all.
        assertEquals("Hello from English", MsgCatalog.getMessage("fr", "English", "Hello"));
        // A missing key gives null, but a missing catalogue throws NlsException.
        assertEquals(null, MsgCatalog.getMessage("en", "Greetings", "Missing"));
        try
        {
            MsgCatalog.getMessage("en", "NoSuchCatalog", "Hello");
            fail("a missing catalogue gives a message");
        }
        catch (NlsException expected)
        {
        }
    }

    @Test
    public void messageCatalogIsReadFromAJar() throws Exception
    {
        Path jar = Files.createTempFile("catalogs", ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
        {
            out.putNextEntry(new JarEntry("resources/msgcatalog/Packed.CATNls"));
            out.write("// packed in a jar\nHello = \"Hello from a jar\";\n".getBytes(StandardCharsets.UTF_8));
        }
        // MsgCatalog finds its catalogues through its own class loader, so it is loaded again beside the jar.
        URL classes = MsgCatalog.class.getProtectionDomain().getCodeSource().getLocation();
        // A platform-loader parent cannot see the application class path, so loadClass defines a
        // new MsgCatalog from the same directory instead of returning the test's own class.
        // Reflection is needed because that class differs from the one compiled against.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes, jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader()))
        {
            assertEquals("Hello from a jar", loader.loadClass(MsgCatalog.class.getName())
                .getMethod("getMessage", String.class, String.class, String.class).invoke(null, "en", "Packed", "Hello"));
        }
    }

    /** Run in a JVM of its own by the test below, with JSYSTEM_LEGACYTRACES set. */
    public static void main(String[] args)
    {
        // This is traced before any activation, so the test below expects the text never to
        // appear.
        CATMonitorManager.get("test.off").traceText("never shown");
        CATMonitorManager.activateTrace("test.on", 5, true);
        CATMonitorManager.get("test.on").traceText("shown text");
        CATMonitorManager.activateTrace("test.caller", 5, true, 4 + 8); // name and caller
        CATMonitorManager.get("test.caller").traceText("with caller");
    }

    @Test
    public void legacyTracesPrintActivatedMonitors() throws Exception
    {
        File output = File.createTempFile("traces", ".txt");
        // Runs main in a child JVM with this JVM's java binary and class path, because the
        // environment variable can only be given to a new process.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), UtilitiesTest.class.getName());
        builder.environment().put("JSYSTEM_LEGACYTRACES", "1");
        // Standard error and output go to one file, so traces on either stream are seen.
        builder.redirectErrorStream(true).redirectOutput(output);
        assertEquals(0, builder.start().waitFor());
        String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // (?s) lets .* span lines, while [^\n]* keeps the TRC marker and the text on the same
        // line.
        assertTrue(text, text.matches("(?s).*TRC [^\n]*test\\.on shown text.*"));
        assertFalse(text, text.matches("(?s).*TRC [^\n]*never shown.*"));
        // The caller part gives the class, method, file and a line number of the main frame that
        // called traceText.
        assertTrue(text, text.matches("(?s).*TRC [^\n]*test\\.caller com\\.calnera\\.jsystem\\.util\\.UtilitiesTest\\.main\\(UtilitiesTest\\.java:\\d+\\) with caller.*"));
    }

    @Test
    public void scramblingRoundTrips() throws Exception
    {
        IScrambling scrambling = ScramblingFactory.getInstance(ScramblingFactory.getCurrentVersion());
        byte[] original = "some secret data".getBytes(StandardCharsets.UTF_8);
        byte[] data = original.clone();
        String key = scrambling.getNewKey();
        // Scrambling works in place over the given range, so data changes while original stays as
        // the copy to compare against.
        scrambling.scramble(data, 0, data.length, key);
        assertFalse(java.util.Arrays.equals(original, data));
        scrambling.unscramble(data, 0, data.length, key);
        assertArrayEquals(original, data);
        try
        {
            // A version string the factory does not know must throw ScramblingException instead of
            // returning an instance.
            ScramblingFactory.getInstance("2");
            fail("an unknown scrambling version is served");
        }
        catch (ScramblingException expected)
        {
        }
    }

    @Test
    public void encodingNamesMapToJavaNames()
    {
        // Known names map to Java names, an unknown name comes back unchanged, and the platform
        // lookup agrees for GB2312.
        assertEquals("EUC_CN", Encoding.getJavaEncoding("GB2312"));
        assertEquals("unknown-name", Encoding.getJavaEncoding("unknown-name"));
        assertEquals("EUC_CN", Encoding.getPlatformEncoding("GB2312"));
    }
}
