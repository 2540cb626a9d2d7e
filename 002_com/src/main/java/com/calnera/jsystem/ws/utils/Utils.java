/*
 * Static helpers for the web-services layer: splitting and rewriting strings, printing exception
 * cause chains, escaping XML text, allocating namespace prefixes, validating model objects,
 * resolving relative paths and loading Java classes from source-style type names. The cause-chain
 * methods share getCause, and fall back to SAXException.getException and, when printing,
 * InvocationTargetException.getTargetException. The validation methods gather an object, plus its
 * validation dependencies on a full check, into a set and call validate on each, collecting
 * ModelException entries. The only static state is the primitive-name table, which the static
 * initializer fills before loadJavaType can use it.
 */
package com.calnera.jsystem.ws.utils;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.util.MxMatcher;
import com.calnera.jsystem.util.MxPattern;
import com.calnera.jsystem.ws.widl.IModel;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IReference;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.xml.ConfigurationException;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IOutputSource;
import com.calnera.jsystem.xml.IWriter;
import com.calnera.jsystem.xml.impl.StreamOutputSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Utils 
{
   protected CATIMonitor _monitor = CATMonitorManager.get("webservices");

   /**
    * Adapts a Writer to IOutputSource by decoding each byte chunk with ErrorUtils.UTF8 and writing
    * the resulting characters.
    */
   public static class OutputSourceWriter implements IOutputSource 
   {
      private Writer _stream;
      public OutputSourceWriter(Writer stream) 
      {
         _stream = stream;
      }
      public void write(byte[] bytes,int offset,int length) throws IOException 
      {
         _stream.write(new String(bytes, offset, length, ErrorUtils.UTF8));
      }
   }

   /**
    * StringTokenizer treats every character of delimiter as a separator and yields no empty
    * tokens, so "a,,b" with "," gives [a, b]; a null string gives an empty list.
    */
   public static List<String> split(String s, String delimiter) 
   {
      List<String> result = new ArrayList<String>();
      if (s != null) 
      {
         for (StringTokenizer st = new StringTokenizer(s, delimiter); st.hasMoreTokens();) 
         {
            result.add(st.nextToken());
         }
      }
      return result;
   }

   /**
    * Same tokenizing rules as split, so a null string gives a zero-length array.
    */
   public static String[] arraySplit(String s, String delimiter) 
   {
      List<String> split = split(s, delimiter);
      String[] result = new String[split.size()];
      split.toArray(result);
      return result;
   }

   /**
    * Calls the public no-argument getCause by reflection; any failure to find or invoke it yields
    * null, which the chain-walking loops below treat as the end of the chain.
    */
   static public Throwable getCause(Throwable t) 
   {
      try 
      {
        Method m = t.getClass().getMethod("getCause");
        Object o = m.invoke(t);
        return (Throwable) o;
      } 
      catch (Exception e) 
      {
         // ignore
         return null;
      }
   }

   /**
    * Prints e, then each cause after a "-- caused by --" line. For each throwable the cause comes
    * from getCause first, then from SAXException.getException, then from
    * InvocationTargetException.getTargetException, and the loop stops when all three give null.
    */
   static public void printStackTrace(Throwable e, PrintStream out) 
   {
      Throwable t = e;
      ErrorUtils.shallowPrintStackTrace(t, out);
      
      Throwable cause = null;

      while ((cause = getCause(t)) != null 
            || (t instanceof SAXException && (cause = ((SAXException) t).getException()) != null) 
            || (t instanceof InvocationTargetException && (cause = ((InvocationTargetException) t).getTargetException()) != null))
      {
         out.println("-- caused by --");
         t = cause;
         ErrorUtils.shallowPrintStackTrace(t, out);
      }
   }
   
   /**
    * Same chain walk as the PrintStream variant; toString(Throwable) renders through this one.
    */
   static public void printStackTrace(Throwable e, PrintWriter out) 
   {
      Throwable t = e;
      ErrorUtils.shallowPrintStackTrace(t, out);
      
      Throwable cause = null;
      while ((cause = getCause(t)) != null
            || (t instanceof SAXException && (cause = ((SAXException) t).getException()) != null)
            || (t instanceof InvocationTargetException && (cause = ((InvocationTargetException) t).getTargetException()) != null))
      {
         out.println("-- caused by --");
         t = cause;
         ErrorUtils.shallowPrintStackTrace(t, out);
      }
   }
   
   /**
    * A root SAXParseException gets its system id, line and column appended; any other root gives
    * just its message, which may be null.
    */
   static public String getRootErrorMessage(Throwable e) 
   {
      Throwable r = getRootError(e);
      if (r instanceof SAXParseException) 
      {
         return getSAXParseExceptionMessage ((SAXParseException) r);
      }
      return r.getMessage();
   }

   /**
    * Follows getCause and SAXException.getException, but not getTargetException, down to the last
    * throwable in the chain; with no cause at all, e itself is returned.
    */
   static public Throwable getRootError(Throwable e) 
   {
      Throwable t = e;
      Throwable r = e;
      Throwable cause = null;
      while ((cause = getCause(t)) != null
         || (t instanceof SAXException && (cause = ((SAXException) t).getException()) != null))
      {
         if(cause != null)
         {
            r = cause;
         }
         t = cause;
      }
      return r;
   }

   /**
    * Gives text such as "msg at file:/a.xsd, line:3, column:7".
    */
   static public String getSAXParseExceptionMessage (SAXParseException e) 
   {
      return e.getMessage() + " at " + e.getSystemId() + ", line:" + e.getLineNumber() + ", column:" + e.getColumnNumber();
   }

   /**
    * The flush is needed so that everything the PrintWriter holds reaches the StringWriter before
    * its buffer is read.
    */
   static public String toString(Throwable t) 
   {
      StringWriter s = new StringWriter();
      PrintWriter w = new PrintWriter (s);
      printStackTrace(t, w);
      w.flush();
      return s.getBuffer().toString();
   }
   
   /**
    * "a.b.C" gives "C"; a name without a dot is returned unchanged.
    */
   static public String getUnqualifiedName(String qualifiedName) 
   {
      int lastDot = qualifiedName.lastIndexOf('.');
      return lastDot == -1 ? qualifiedName : qualifiedName.substring(lastDot+1);
   }

   /**
    * Turns both slash kinds into the platform separator before taking the last segment, so a URL
    * ending in "/x/y.xsd" gives "y.xsd" on any platform; a query string stays attached.
    */
   static public String getFileName(URL url) 
   {
      char otherFileSep = File.separatorChar=='/' ? '\\' : '/';
      String name = url.toExternalForm().replace(otherFileSep, File.separatorChar);
      int lastSep = name.lastIndexOf(File.separatorChar);
      return lastSep == -1 ? name : name.substring(lastSep+1); 
   }
   
   public static void addAll(Collection dest, Collection src) 
   {
      for (Iterator it = src.iterator(); it.hasNext();) 
      {
         dest.add(it.next());
      }
   }
   
   /**
    * "a.b.C" gives "a.b"; a name without a dot gives the empty string.
    */
   public static String getPackageName(String classOrTypeName) 
   {
      int index = classOrTypeName.lastIndexOf('.');
      return index == -1 ? "" : classOrTypeName.substring(0, index);
   }
   
   // Escapes '&', '<' and the '>' that closes a "]]>" sequence
   public static void writeXml(Writer w, char[] data, int offset, int length) throws IOException 
   {

      // startOffset marks the start of the pending run of unescaped characters, which is written
      // in one call before each escape; right counts the consecutive ']' characters just seen. For
      // example "a]]>b" is written as "a", "&gt;"… giving "a]]&gt;b".
      int i=offset, startOffset = offset, right = 0;
      for (; i<offset+length; i++) 
      {
         switch (data[i]) 
         {
         case '&':
            if (i-startOffset > 0) 
            {
               w.write(data, startOffset, i-startOffset);
            }
            startOffset = i + 1;
            w.write("&amp;");
            right = 0;
            break;
         case '<':
            if (i-startOffset > 0) 
            {
               w.write(data, startOffset, i-startOffset);
            }
            startOffset = i + 1;
            w.write("&lt;");
            right = 0;
            break;
         // The '>' that follows is escaped only when right is at least 2, as after "]]", so "]]>"
         // becomes "]]&gt;" while a lone '>' is copied as is.
         case ']':
            right ++;
            break;
         case '>':
            if (right >= 2) 
            {
               if (i-startOffset > 0) 
               {
                  w.write(data, startOffset, i-startOffset);
               }
               startOffset = i + 1;
               w.write("&gt;");
               right = 0;
            }
            break;
         default:
            // Any other character breaks the run of brackets, so in "]x]>" the '>' is copied
            // unchanged.
            right = 0;
         }
      }
      // Writes the run left over after the last escape, or the whole range when nothing was
      // escaped.
      if (i-startOffset > 0) 
      {
         w.write(data, startOffset, i-startOffset);
      }
   }
   
   /**
    * Trims, then collapses each run of whitespace to one space: "  a \t\n b " gives "a b"; null
    * gives "".
    */
   public static String normalizeWhiteSpace(String value) 
   {
      StringBuffer result = new StringBuffer();
      if (value != null) 
      {
         char[] characters = value.trim().toCharArray();
         boolean whiteSpace = false;
         for (int i=0; i<characters.length; i++) 
         {
            if (Character.isWhitespace(characters[i])) 
            {
               if (!whiteSpace) 
               {
                  whiteSpace = true;
                  result.append(' ');
               }
            } 
            else 
            {
               whiteSpace = false;
               result.append(characters[i]);
            }
         }
      }
      return result.toString();
   }
   
   /**
    * A backslash is only looked for when there is no '/', so "c:\x/y\z.xsd" gives "y\z.xsd".
    */
   static public String getLocalName(String url) 
   {
      int IndexSlash = url.lastIndexOf('/');
      if (IndexSlash == -1) 
      {
         IndexSlash = url.lastIndexOf('\\');
      }
      return IndexSlash != -1 ? url.substring(IndexSlash + 1) : url;
   }
   
   /**
    * Loads the factory implementation by class name and asks for UTF-8 output with sorted
    * attributes, indented by one space character per level.
    */
   public static IWriter createXmlWriter(OutputStream stream) throws ConfigurationException 
   {
      Factory factory = Factory.createInstance("com.calnera.jsystem.xml.impl.FactoryImpl");
      Map<String, Object> options = new HashMap<String, Object>();
      options.put("CATEncoding", "UTF-8");
      options.put("CATSortAttributes", Boolean.TRUE);
      options.put("CATIndentation", new Integer(1));
      options.put("CATIndentationCharacter", new Character(' '));
      return factory.createWriter(new StreamOutputSource(stream), options);
   }
   
   /**
    * Uppercases only the first character; an empty string throws StringIndexOutOfBoundsException
    * from charAt(0).
    */
   public static String capitalize(String s) 
   {
      StringBuffer sb = new StringBuffer();
      sb.append(Character.toUpperCase(s.charAt(0)));
      sb.append(s.substring(1));
      return sb.toString();
   }
   
   /**
    * Keeps letters and digits and turns each run of other characters into one '_'. The flag starts
    * true, so a leading run is dropped while a trailing one is kept: "  my file.txt!" gives
    * "my_file_txt_".
    */
   public static String toFileName(String s) 
   {
      StringBuffer sb = new StringBuffer();
      char[] c = s.toCharArray();
      boolean charWasReplaced = true;
      for (int i=0; i<c.length; i++) 
      {
         if (Character.isLetterOrDigit(c[i])) 
         {
            sb.append(c[i]);
            charWasReplaced = false;
         } 
         else 
         {
            if (!charWasReplaced) 
            {
               sb.append('_');
               charWasReplaced = true;
            }
         }
      }
      return sb.toString();
   }
   
   /**
    * Reuses the prefix already mapped to uri; otherwise picks the lowest "nsN", counting from 1,
    * that is not yet a value and stores it in the map. With values {ns1, ns3} a new uri gets
    * "ns2".
    */
   public static String getPrefixForUri(Map uriToPrefix, String uri) 
   {
      String prefix = (String) uriToPrefix.get(uri);
      if (prefix == null) 
      {
         Set values = new HashSet(uriToPrefix.values());
         for (int i=1;; i++) 
         {
            prefix = "ns" + i;
            if (!values.contains(prefix)) 
            {
               break;
            }
         }
         uriToPrefix.put(uri, prefix);
      }
      return prefix;
   }

   /**
    * Writes an xmlns attribute only when the prefix is newly allocated, so repeated calls for one
    * uri declare it once; the output is attribute text and belongs inside a start tag that is
    * still open.
    */
   public static String getPrefixForUri(Writer out, Map uriToPrefix, String uri) throws IOException 
   {
      String prefix = (String) uriToPrefix.get(uri);
      if (prefix == null) 
      {
         prefix = getPrefixForUri(uriToPrefix, uri);
         out.write(" xmlns:");
         out.write(prefix);
         out.write("=\"");
         out.write(uri);
         out.write("\"");
      }
      return prefix;
   }
   
   /**
    * Replaces non-overlapping matches from left to right: replace("aaa", "aa", "b") gives "ba".
    */
   public static String replace(String org, String pattern, String replace) 
   {
      StringBuffer result = new StringBuffer();
      int startIndex = 0;
      int index;
      while ((index = org.indexOf(pattern, startIndex)) != -1) 
      {
         result.append(org.substring(startIndex, index));
         result.append(replace);
         startIndex = index + pattern.length();
      }
      result.append(org.substring(startIndex));
      return result.toString();
   }

   /**
    * Ignores the public id, takes the last path segment of the system id and looks it up among the
    * model's XSD schema resources. The system id of the returned source is the resolved URL, so
    * references inside that schema resolve against its real location; the opened stream is left
    * for the parser to read.
    */
   static public EntityResolver getEntityResolver(final IModel model) 
   {
      return new EntityResolver() 
                 {
                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException 
                    {
                       String fileName = Utils.getLocalName(systemId);
                       URL location = model.getResourceLoader().getXsdSchemaResourceByName(fileName).getURL();
                       InputSource inputSource = new InputSource(location.openStream());
                       inputSource.setSystemId(location.toExternalForm());
                       return inputSource;
                    }
                 };
   }

   /**
    * Null-safe equality: two nulls are equal, one null is not.
    */
   static public boolean equals(String s1, String s2) 
   {
      if (s1 != null) 
      {
         return s1.equals(s2);
      }
      return s2 == null;
   }
   
   /**
    * Throws a RuntimeException with no message when cond is false.
    */
   static public void ensure(boolean cond) 
   {
      if (!cond) 
      {
         throw new RuntimeException();
      }
   }
   
   /**
    * Each object gets a fresh error list, so checkErrors sees only that object's errors, and the
    * check stops at the first object with a severity-1 error. The HashSet validates duplicates
    * once, in no fixed order.
    */
   public static boolean isValid(IModelObject object, boolean fullCheck) 
   {
      Set objectToValidate = new HashSet();
      if (fullCheck)
      {
         object.getValidationDependencies(objectToValidate);
      }
      objectToValidate.add(object);
      for (Iterator it = objectToValidate.iterator(); it.hasNext();) 
      {
         List errors = new ArrayList();
         ((IModelObject) it.next()).validate(errors);
        
         if (!checkErrors(errors)) 
         {
            return false;
         }
      }
      return true;
   }
   
   /**
    * Unlike isValid, every object is validated and all errors are appended to the caller's list.
    */
   public static void validate(IModelObject object, boolean fullCheck, List errors) 
   {
      Set objectToValidate = new HashSet();
      if (fullCheck)
      {
         object.getValidationDependencies(objectToValidate);
      }
      objectToValidate.add(object);
      for (Iterator it = objectToValidate.iterator(); it.hasNext();) 
      {
         ((IModelObject) it.next()).validate(errors);
      }
   }
   
   /**
    * Prints each error examined and returns false on the first one with severity 1; errors of
    * other severities pass, and an empty collection gives true.
    */
   public static boolean checkErrors(Collection<ModelException> errors)
   {
      for (Iterator<ModelException> errorIt = errors.iterator(); errorIt.hasNext();) 
      {
         ModelException error = errorIt.next();
         
         System.out.println("## DEV : Utils.isValid() return false because of error: " + error);
        
         if (error.getSeverity() == 1) 
         {
            return false;
         }
      }
      
      return true;
   }

   /**
    * Errors are ordered by description in a TreeSet, so two errors with the same description keep
    * only the first added, even when they come from different objects.
    */
   public static Set<ModelException> getValidationErrors(Set<IModelObject> objects)
   {
      List errors = new ArrayList();
      for (Iterator it = objects.iterator(); it.hasNext();) 
      {
         ((IModelObject) it.next()).validate(errors);
      }
      // Sort the errors according to the error string, so the error reporting will be done in a predictable
      // way. Duplicates are removed.     
      Set<ModelException> sortedErrors = new TreeSet<ModelException>(new Comparator<ModelException>() 
                              {
                                 public int compare(ModelException arg0, ModelException arg1) 
                                 {
                                    return arg0.getDescription().compareTo(
                                          arg1.getDescription());
                                 }
                              });
      addAll(sortedErrors, errors);
      return sortedErrors;
   }
   
   /**
    * The match found must span the whole value; a null value gives false, and the regex is
    * compiled on every call.
    */
   public static boolean matches(String regex, String value) 
   {
      if(value != null)
      {
         MxMatcher matcher = MxPattern.compile(regex).matcher(value);
         // The match must cover the whole string
         return matcher.find() && matcher.start() == 0 && matcher.end() == value.length();
      }
      else
      {
         return false;
      }
   }

   public static String stringValue(String s) 
   {
      return s != null ? s : "";
   }
   
   /**
    * Returns the distinct runtime classes of the elements; elements of the same class collapse to
    * one entry.
    */
   public static Set getClassSet(Set s) 
   {
      Set result = new HashSet();
      for (Iterator it = s.iterator(); it.hasNext();) 
      {
         result.add(it.next().getClass());
      }
      return result;
   }
   
   /**
    * Null-safe: two null references are the same, and a null is never the same as a non-null.
    */
   public static boolean sameReference(IReference ref1, IReference ref2) 
   {
      if (ref1 == null) 
      {
         return ref2 == null;
      }
      return ref2 != null && ref1.sameReference(ref2);
   }
   
   /**
    * Returns a new list with the accepted elements in their original order; the input list is not
    * changed.
    */
   public static List filter(List list, IFilter filter) 
   {
      List result = new ArrayList();
      for (Iterator it = list.iterator(); it.hasNext();) {
         Object element = it.next();
         if (filter.accept(element)) 
         {
            result.add(element);
         }
      }
      return result;
   }
   
   /**
    * Resolves to against the directory of from: the last segment of from is dropped, the segments
    * of to are appended, and each ".." is removed with the segment before it. "a/b/c.xsd" and
    * "../d.xsd" give [a, b, .., d.xsd], then [a, d.xsd], so "a/d.xsd". A ".." at the front stays,
    * and an empty segment list throws on the final get.
    */
   public static String relativePath(String from, String to) 
   {
      if (to == null) return "";
      List fromParts = split(from, "/");
      List toParts = split(to, "/");
      // subList is a view, so addAll below writes into fromParts; from must have at least one
      // segment or subList(0, -1) throws.
      List calcPath = fromParts.subList(0, fromParts.size() - 1);
      calcPath.addAll(toParts);
      for (int i=0; i<calcPath.size(); ) 
      {
         if ("..".equals((String) calcPath.get(i)) && i>0) 
         {
            calcPath.remove(i);
            calcPath.remove(--i);
         }
         else
         {
            i++;
         }
      }
      StringBuffer result = new StringBuffer();
      int last = calcPath.size() - 1;
      for (int i=0; i<last; i++) 
      {
         result.append((String) calcPath.get(i));
         result.append("/");
      }
      result.append((String) calcPath.get(calcPath.size()-1));
      return result.toString();
   }
   
   /**
    * Pairs a primitive class with its JVM descriptor letter for building array class names.
    */
   private static class NativeType 
   {
      private Class clazz;
      private String name;
      NativeType(Class clazz, String name) 
      {
         this.clazz = clazz;
         this.name = name; 
      }
      Class getClazz() 
      {
         return clazz;
      }
      String getName() 
      {
         return name;
      }
   }

   /**
    * Keyed by the Java keyword of each primitive type.
    */
   private static Map _javaToNativeType = new HashMap();
   
   static 
   {
      _javaToNativeType.put("boolean", new NativeType(boolean.class, "Z"));
      _javaToNativeType.put("byte", new NativeType(byte.class, "B"));
      _javaToNativeType.put("short", new NativeType(short.class, "S"));
      _javaToNativeType.put("int", new NativeType(int.class, "I"));
      _javaToNativeType.put("long", new NativeType(long.class, "J"));
      _javaToNativeType.put("float", new NativeType(float.class, "F"));
      _javaToNativeType.put("double", new NativeType(double.class, "D"));
      _javaToNativeType.put("char", new NativeType(char.class, "C"));
   }
   
   /**
    * Strips each trailing "[]" and adds one "[" for it, then builds a JVM class name: "int[][]"
    * gives "[[I", "java.lang.String[]" gives "[Ljava.lang.String;", and a plain class name is
    * passed to Class.forName unchanged.
    */
   public static Class loadJavaType(String typeName) throws ClassNotFoundException 
   {
      StringBuffer signature = new StringBuffer();
      int index;
      while ((index = typeName.lastIndexOf("[]")) != -1) 
      {
         signature.append("[");
         typeName = typeName.substring(0, index); 
      }
      NativeType nativeType = (NativeType) _javaToNativeType.get(typeName);
      if (nativeType != null) 
      {
         if (signature.length() <= 0) 
         {
            // A plain primitive is returned directly because Class.forName cannot load primitive
            // types.
            return nativeType.clazz;
         }
         signature.append(nativeType.getName());
      } 
      else if (signature.length() > 0) 
      {
         signature.append("L");
         signature.append(typeName);
         signature.append(";");
      } 
      else 
      {
         signature.append(typeName);
      }
      return Class.forName(signature.toString());
   }
   
   /**
    * Reads in 1024-character chunks until read returns -1, and always closes the reader; a failing
    * close is ignored so it cannot replace the result or an earlier exception.
    */
   public static String toString(Reader r) throws IOException 
   {
      try 
      {
         StringBuffer result = new StringBuffer();
         char[] buffer = new char[1024];
         int read;
         while ((read = r.read(buffer)) != -1) 
         {
            result.append(buffer, 0, read);
         }
         return result.toString();
      } 
      finally 
      {
         try 
         {
            r.close();
         } 
         catch (IOException e) 
         {
            // Ignore
         }
      }
   }
}
