/*
 * Checks WIDL files as a deployment reads them. deploy writes one WIDL text, plus a small schema
 * it can import, into a fresh temporary root and builds a DeploymentModel over it. errors collects
 * messages from the model and then from each WIDL file into one list. Most tests derive their
 * input from the shipped PingService.widl by string replacement, so they rely on that file's exact
 * spacing and markup. Others cover the resource loaders, Java stub generation with a redirection
 * held in system properties, and saving a file and loading it back.
 */
package com.calnera.jsystem.ws.widl.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnera.jsystem.ws.impl.DeploymentModel;
import com.calnera.jsystem.ws.impl.FileSystemResourceLoader;
import com.calnera.jsystem.ws.impl.WarUtilResourceLoader;
import com.calnera.jsystem.ws.widl.ElementRef;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.IResource;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.Scope;
import com.calnera.jsystem.ws.widl.XsdSchemaRef;
import com.calnera.jsystem.ws.widl.parser.java.JavaImplementation;
import com.calnera.jsystem.ws.widl.parser.java.JavaSerializer;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * WIDL files as the deployment loads them: grammar validation, element order, save and reload.
 */
public class WidlModelTest
{
    /**
     * Relative to the working directory.
     */
    static final String PING = "src/main/webapp/WEB-INF/resources/widl/PingService.widl";

    /** A deployment root holding the given WIDL text (and a schema to import), built as a model. */
    static DeploymentModel deploy(String widl) throws Exception
    {
        // A new directory per call, so each model sees only its own files.
        Path root = Files.createTempDirectory("deployment");
        Files.createDirectories(root.resolve("resources/widl"));
        Files.createDirectories(root.resolve("resources/xsd"));
        Files.write(root.resolve("resources/widl/Test.widl"), widl.getBytes(StandardCharsets.UTF_8));
        // Declares the simple type Word and no elements, under urn:example:words.
        Files.write(root.resolve("resources/xsd/words.xsd"), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:example:words'>"
            + "<xs:annotation><xs:appinfo><webserviceSchema/></xs:appinfo></xs:annotation><xs:simpleType name='Word'><xs:restriction base='xs:string'/></xs:simpleType></xs:schema>").getBytes(StandardCharsets.UTF_8));
        DeploymentModel model = new DeploymentModel(new FileSystemResourceLoader(root.toString()));
        // The model is returned unvalidated; callers check it through errors.
        model.build();
        return model;
    }

    static String ping() throws Exception
    {
        return new String(Files.readAllBytes(Paths.get(PING)), StandardCharsets.UTF_8);
    }

    /**
     * The model's checks come first, then each file's, all appended to one raw list. An empty list
     * prints as [], which the tests compare against.
     */
    static List errors(DeploymentModel model)
    {
        List errors = new ArrayList();
        model.validate(errors);
        for (Object file : model.getWidlFiles())
        {
            ((IWidlFile) file).validate(errors);
        }
        return errors;
    }

    @Test
    public void grammarAcceptsTheShippedWidlAndReportsUnknownElements() throws Exception
    {
        assertEquals("[]", errors(deploy(ping())).toString());
        // widl:operation is not in the grammar; placed before the method, it must be reported by
        // name.
        List errors = errors(deploy(ping().replace("<widl:method name=\"ping\">", "<widl:operation/><widl:method name=\"ping\">")));
        assertTrue(errors.toString(), errors.toString().contains("operation"));
        // Documentation only where WidlFile takes it: not under description or entities, nor
        // after a method, whose documentation it would replace.
        String doc = "<widl:documentation>d</widl:documentation>";
        // Each pair is a search text and a replacement that puts documentation in one forbidden
        // place. The leading spaces must match the shipped file's indentation; otherwise replace
        // changes nothing, no error appears and the assertion fails.
        String[][] misplaced = {{" <widl:entities", doc + "<widl:entities"}, {"  <widl:interfaces>", doc + "<widl:interfaces>"},
            {"</widl:method>", "</widl:method>" + doc}};
        for (String[] place : misplaced)
        {
            errors = errors(deploy(ping().replace(place[0], place[1])));
            assertTrue(place[1] + errors, errors.toString().contains("documentation"));
        }
    }

    @Test
    public void contentAfterTheRepresentationsIsRead() throws Exception
    {
        String widl = ping();
        // Cuts the implementations block, from its indented start tag up to the representations
        // start tag, and moves it to the end of the entities element, after the representations.
        int start = widl.indexOf("  <widl:implementations>");
        int end = widl.indexOf("  <widl:representations>");
        String implementations = widl.substring(start, end);
        widl = widl.replace(implementations, "").replace(" </widl:entities>", implementations + " </widl:entities>");
        DeploymentModel model = deploy(widl);
        // The service is still found and the file still valid, so reading continues past the
        // representations.
        assertNotNull(model.getIndex().getServiceById("PingService"));
        assertEquals("[]", errors(model).toString());
    }

    @Test
    public void savedFileLoadsBackWithItsScopeAndSchemaImport() throws Exception
    {
        // Adds an import of words.xsd ahead of the interfaces.
        String widl = ping().replace("<widl:interfaces>",
            "<widl:schemaImports><widl:schemaImport location=\"words.xsd\"/></widl:schemaImports>\n  <widl:interfaces>");
        IWidlFile file = (IWidlFile) deploy(widl).getWidlFiles().get(0);
        assertEquals(1, file.getImportedSchemas().size());
        // A reference to an element the schema does not declare resolves to nothing.
        assertNull(new ElementRef(new QName("urn:example:words", "none"), ((XsdSchemaRef) file.getImportedSchemas().get(0)).resolve()).getSchema());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ((WidlFile) file).save(saved);
        // A mapping without entityRef is saved as well.
        ByteArrayOutputStream unbound = new ByteArrayOutputStream();
        ((WidlFile) deploy(widl.replace("<managed:types>", "<managed:types><managed:type class=\"java.lang.String\"/>")).getWidlFiles().get(0)).save(unbound);
        // The mapping is written with its class attribute and closed at once, with no entityRef.
        assertTrue(unbound.toString("UTF-8"), unbound.toString("UTF-8").contains("class=\"java.lang.String\"/>"));
        // The saved text is deployed again as a new WIDL file, so the reload reads what save
        // wrote, not the input.
        DeploymentModel reloaded = deploy(saved.toString("UTF-8"));
        IWidlFile again = (IWidlFile) reloaded.getWidlFiles().get(0);
        // The saved text is the failure message, so a failure shows what was written.
        assertEquals(saved.toString("UTF-8"), 1, again.getImportedSchemas().size());
        // The interface's scope survives the round trip as PUBLIC.
        assertEquals(Scope.PUBLIC, ((IInterface) again.getInterfaces().get(0)).getScope());
        assertEquals("[]", errors(reloaded).toString());
    }

    @Test
    public void resourcesAreFoundAndNamedWhereverTheyLie() throws Exception
    {
        Path root = Files.createTempDirectory("loader");
        Files.write(root.resolve("dsmode"), new byte[0]);
        // An empty file at the root is still found by name.
        assertNotNull(new FileSystemResourceLoader(root.toString()).getResourceInConcatenation("dsmode"));
        // A listing at the class path root (the test classes) is read for an empty path.
        Path classes = Paths.get(WidlModelTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The listing and the file it names go into the test classes directory, which is the class
        // path root. Each line here is a dash, a tab and a resource name.
        Files.write(classes.resolve(".lst"), "-\tlisted.txt\n".getBytes(StandardCharsets.UTF_8));
        Files.write(classes.resolve("listed.txt"), new byte[0]);
        // The filter accepts every name, so the single listed file is the whole result.
        List listed = new WarUtilResourceLoader().getResourcesInConcatenation("", name -> true);
        assertEquals(1, listed.size());
        assertEquals("listed.txt", ((IResource) listed.get(0)).getName());
        // A name carrying the deployment's directory prefix; WidlResource reports only its last
        // segment, a.widl.
        IResource prefixed = new IResource()
        {
            public URL getURL()
            {
                return null;
            }

            public String getName()
            {
                return "/resources/widl/a.widl";
            }
        };
        assertEquals("a.widl", new WidlResource(prefixed).getName());
        // Representations are found by any type they implement.
        assertEquals(deploy(ping()).getIndex().getAllRepresentations().size(), deploy(ping()).getIndex().getRepresentations(IRepresentation.class).size());
    }

    @Test
    public void generatedStubsForwardInThenOutAndImportTheirTypes() throws Exception
    {
        String in = "<widl:param name=\"str\" direction=\"in\" type=\"xs:string\"/>";
        String out = "<widl:param name=\"len\" direction=\"out\" type=\"xs:int\"/>";
        // Swaps the in and out params through an @ placeholder, so the file declares len before
        // str. It also maps String to xs:string.
        DeploymentModel model = deploy(ping().replace(in, "@").replace(out, in).replace("@", out)
            .replace("<managed:types>", "<managed:types><managed:type class=\"java.lang.String\" entityRef=\"xs:string\"/>"));
        // Model.javaImplementationClass selects the Java implementation representation of the
        // service.
        JavaImplementation stub = (JavaImplementation) model.getIndex().getServiceById("PingService").getRepresentation(Model.javaImplementationClass);
        // The map sends PingService to a class named Target, so the generated stub calls new
        // Target(). It is stored as a raw object in the system properties and removed in finally.
        System.getProperties().put(JavaImplementation.REDIRECTIONS, Collections.singletonMap("PingService", "Target"));
        try
        {
            ByteArrayOutputStream source = new ByteArrayOutputStream();
            List errors = new ArrayList();
            stub.generate(source, errors);
            // Despite the reversed declaration, the call passes str before len.
            assertTrue(source + " " + errors, source.toString("UTF-8").contains("new Target().ping(str, len);"));
            // A serializer stub outside the interface's package imports it.
            for (Object serializer : model.getIndex().getRepresentations(JavaSerializer.class))
            {
                // One buffer is reused for each serializer, while errors accumulate across all
                // generate calls.
                source.reset();
                ((JavaSerializer) serializer).generate(source, errors);
                assertTrue(source.toString("UTF-8"), source.toString("UTF-8").contains("import com.calnera.jsystem.ws.IXmlSerializer;"));
            }
        }
        finally
        {
            System.getProperties().remove(JavaImplementation.REDIRECTIONS);
        }
    }
}
