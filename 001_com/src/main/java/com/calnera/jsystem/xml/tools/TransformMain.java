/*
 * Command-line driver that applies an XSLT stylesheet to an XML input and writes the result to a
 * file or standard output. The constructor parses options and opens both inputs as streams. run()
 * then configures an XSLTransformer and produces the output. The static _status is shared by the
 * constructor, run() and main2(), which returns it as the exit code: 0 on success, 1 when the
 * transform fails, 2 for invalid arguments.
 */
package com.calnera.jsystem.xml.tools;

import com.calnera.jsystem.xml.PlatformErrorUtils;
import com.calnera.jsystem.xml.XMLReader;
import com.calnera.jsystem.xml.XMLWriter;
import com.calnera.jsystem.xml.xsl.XSLTransformer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class TransformMain
{
  private static final String OPT_FORMAT = "-format";
  private static final String OPT_INDENT = "-indent";
  private static final String OPT_PARAM = "-param";
  private static final String OPT_OUTPUT = "-out";
  private static final String OPT_HELP = "-h";

  /**
   * Static so main2 can still read it when the constructor throws before any instance exists.
   */
  private static int _status = 0;
  private Map _params = new HashMap();
  private File _xmlFile;
  private File _xslFile;
  private String _format = XSLTransformer.PROPERTY_METHOD_XML;
  private boolean _indent = false;
  private File _outputFile;
  private InputStream _xmlStream;
  private InputStream _xslStream;

  private static final String USAGE = "java com.lanvebex.xmltools.xslt.TransformMain (option)* <xmlfile> <xslfile>\n" +
  "Applies an XSLT transform on a XML file. Possible options are:\n" +
  "\t" + OPT_HELP + " Print this help message\n" +
  "\t" + OPT_FORMAT + " (xml|html|text) Format of the generated output (default is xml)\n" +
  "\t" + OPT_OUTPUT + " <path> Output file (default is stdout)\n" +
  "\t" + OPT_INDENT + " (true|false) Indent generated xml (default is false)\n" +
  "\t" + OPT_PARAM + " <name> <value> Specify an XSLT parameter\n";

  /**
   * Arguments are Object so the last two, the XML and XSL inputs, may be strings naming a location
   * or already open InputStreams; every earlier argument must be an option.
   */
  public TransformMain(Object[] args) throws Throwable
  {
    // -h is checked outside the try below, so _status is not set to 2 and main2 does not print the
    // usage a second time.
    for (int i = 0; i < args.length; i++)
    {
      if (OPT_HELP.equals(args[i]))
      {
        System.out.println(USAGE);
        throw new RuntimeException("Usage:");
      }
    }
    
    try
    {
      if (args.length < 2)
        throw new IllegalArgumentException("Missing input xml or xsl file");
    
      // parse options
      for (int i = 0; i < args.length-2; i++)
      {
        if (OPT_FORMAT.equals(args[i]))
        {
          // An option value must also lie before the two trailing inputs: for -format html in.xml
          // t.xsl the length 4 gives a limit of 2, and i+1 = 1 passes.
          if (i+1 >= args.length-2)
            throw new IllegalArgumentException("Invalid syntax for option " + OPT_FORMAT);
          i++;
          if (!XSLTransformer.PROPERTY_METHOD_XML.equals(args[i]) &&
              !XSLTransformer.PROPERTY_METHOD_TEXT.equals(args[i]) &&
              !XSLTransformer.PROPERTY_METHOD_HTML.equals(args[i]))
          {
            throw new IllegalArgumentException("Invalid value " + args[i] + " for option " + OPT_FORMAT);
          }
          _format = (String)args[i];
        }
        else if (OPT_INDENT.equals(args[i]))
        {
          if (i+1 >= args.length-2)
            throw new IllegalArgumentException("Invalid syntax for option " + OPT_INDENT);
          i++;
          // Boolean.valueOf gives true only for "true", ignoring case, so any other word turns
          // indentation off rather than failing.
          _indent = Boolean.valueOf((String)args[i]).booleanValue();
        }
        else if (OPT_PARAM.equals(args[i]))
        {
          // -param takes two values, so i+2 must also stay below the input slots; QName.valueOf
          // accepts the {namespace}local form.
          if (i+2 >= args.length-2)
            throw new IllegalArgumentException("Invalid syntax for option " + OPT_PARAM);
          _params.put(QName.valueOf((String)args[++i]), args[++i]);
        }
        else if (OPT_OUTPUT.equals(args[i]))
        {
          if (i+1 >= args.length-2)
            throw new IllegalArgumentException("Invalid syntax for option " + OPT_OUTPUT);
          i++;
          _outputFile = new File((String)args[i]);
        }
        else
          throw new IllegalArgumentException("Unknown option: " + args[i]);
      }
      
      _xmlStream = toInputStream(args[args.length-2]);
      _xslStream = toInputStream(args[args.length-1]);
    }
    catch (Throwable e)
    {
      // Any failure here, including a failed open, counts as invalid arguments so main2 appends
      // the usage text.
      _status = 2; // invalid args
      if (_xmlStream != null)
        _xmlStream.close();
      throw e;
    }
  }
  
  /**
   * Strings are turned into a URL and opened, while streams pass through as given; either way
   * run() closes them.
   */
  private static InputStream toInputStream(Object input) throws IOException
  {
    if (input instanceof String)
    {
      return PlatformErrorUtils.toUrl((String)input).openStream();
    }
    else if (input instanceof InputStream)
    {
      return (InputStream)input;
    }
    else
    {
      throw new IllegalArgumentException("Invalid xsl input " + input);
    }
  }
  
  public int run() throws Throwable
  {
    // Reset because the static status may hold a value from an earlier call in the same JVM.
    _status = 0;
    
    long t1 = System.currentTimeMillis();
    OutputStream stream = null;

    try
    {
      XSLTransformer xslt = new XSLTransformer();

      // setup properties
      xslt.setOutputProperty(XSLTransformer.PROPERTY_METHOD, _format);
      xslt.setOutputProperty(XSLTransformer.PROPERTY_INDENT, _indent ? XSLTransformer.PROPERTY_INDENT_YES : XSLTransformer.PROPERTY_INDENT_NO);

      // set params
      for (Iterator iter = _params.entrySet().iterator(); iter.hasNext();)
      {
        Map.Entry entry = (Map.Entry)iter.next();
        xslt.setParameter((QName)entry.getKey(), entry.getValue());
      }

      // Text and HTML are streamed straight from the inputs; the xml method parses both into DOM
      // documents, transforms to a DOM and serialises it, so its output file is created only after
      // the transform succeeds.
      if (_format.equals(XSLTransformer.PROPERTY_METHOD_TEXT) ||
          _format.equals(XSLTransformer.PROPERTY_METHOD_HTML))
      {
        stream = (_outputFile != null) ? new FileOutputStream(_outputFile) : System.out;        
        xslt.transform(_xmlStream, _xslStream, stream);
      }
      else
      {
        // generate DOM
        XMLReader reader = new XMLReader();
        
        Document xmlDoc = reader.parseDocument(_xmlStream);
        Document xslDoc = reader.parseDocument(_xslStream);
    
        Document doc = xslt.transformToDOM(xmlDoc, xslDoc);

        stream = (_outputFile != null) ? new FileOutputStream(_outputFile) : System.out;
        XMLWriter writer = new XMLWriter(stream);
        writer.print(doc, true);
      }
    }
    catch (Throwable e)
    {
      System.out.println("TransformMain has failed:");
      e.printStackTrace();
      // Failures become status 1 instead of propagating, so callers get a status rather than an
      // exception.
      _status = 1;
    }
    finally
    {
      // System.out is only flushed, so later output of the process still reaches it.
      if (stream == System.out)
        stream.flush();
      else if (stream != null)
        stream.close();
      // The inputs are closed too, as the files and URLs opened for them would stay open.
      _xmlStream.close();
      _xslStream.close();
      long t2 = System.currentTimeMillis();
      // Timing goes to stderr so it never mixes into output written to stdout.
      System.err.println("Ellapsed: " + (t2-t1) + " ms"); 
    }

    return _status;
  }
  
  public static void main(String[] args)
  {
    System.exit(main2(args));
  }
  
  public static int main2(String[] args)
  {
    _status = 0;
    
    try
    {
      TransformMain transform = new TransformMain(args);
      transform.run();
    }
    catch (Throwable e)
    {
      System.out.println(e.getMessage());
      // Usage is shown only for argument errors, not for transform failures.
      if (_status == 2)
        System.out.println(USAGE);
    }
    return _status;
  }
}
