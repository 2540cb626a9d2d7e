package com.calnera.jsystem.ws.widl.parser.java;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IModelIndex;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.Representation;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Helper methods for generating Java source code.
 */
public class JavaUtils
{
  static final String BEGIN_COMMENT = "/*";
  static final String BEGIN_JAVADOC = "/**";
  static final String END_COMMENT = " */";
  /**
   * Falls back to "\r\n" when the line.separator property is absent.
   */
  static final String LINE_SEPARATOR = 
    System.getProperty("line.separator") == null?"\r\n":System.getProperty("line.separator");

  /**
   * Primitive names never need an import; "void" is not in the set.
   */
  private static Set _nativeTypesNames = new HashSet();
  static
  {
    // fill the native types names set.
    _nativeTypesNames.add("boolean");
    _nativeTypesNames.add("byte");
    _nativeTypesNames.add("short");
    _nativeTypesNames.add("char");
    _nativeTypesNames.add("int");
    _nativeTypesNames.add("long");
    _nativeTypesNames.add("float");
    _nativeTypesNames.add("double");
  }

  /**
   * Determines whether a given type requires an import statement (Java
   * specific).
   * 
   * @param type
   *          The type to check.
   * @return <code>true</code> if type requires an import statement;
   *         <code>false</code> if not.
   */
  public static boolean requiresImport (IType type)
  {
    // now test if the type has a Java representation.
    JavaType rep = (JavaType) type.getRepresentation(Model.javaTypeClass);
    if (rep != null)
    {
      String className = rep.getClassName();
      // if an array type - take only the base type.
      int arrayInd = className.indexOf('[');
      // Only the base name is checked, e.g. "com.x.Foo[][]" becomes "com.x.Foo" and "int[]"
      // becomes "int".
      if (arrayInd != -1)
        className = className.substring(0, arrayInd);

      // Check that the type is not a native java type or a java.lang type.
      if (!(className.startsWith("java.lang") || _nativeTypesNames.contains(className)))
        // current type is not a java native type - we have to import it.
        return true;
    }
    // A type with no Java representation never needs an import.
    return false;
  }

  /**
   * The third argument is compared with each import's package. JavaType passes its own package, so
   * classes in that package are skipped.
   */
  public static void generateImports (PrintWriter writer, SortedSet imports,
   String currentPackageName)
  {
    Iterator iter = imports.iterator();
    boolean internalImports = false;
    while (iter.hasNext())
    {
      String importName = (String) iter.next();
      String packageName = Utils.getPackageName(importName);
      // Names with an empty package, names in the same package and java.lang classes are skipped.
      // A blank line follows only if at least one import was written.
      if ((packageName.length() != 0) && !packageName.equals(currentPackageName)
       && !packageName.equals("java.lang"))
      {
        writer.print("import ");
        writer.print(importName);
        writer.println(";");
        // mark that internal imports written.
        internalImports = true;
      }
    }

    // add a new line.
    if (internalImports)
      writer.println();
  }

  /**
   * Gets a set of the classnames of the Java representations of a set of given
   * representations.
   * 
   * @param reps
   *          The representations set.
   * @return Set of <code>String</code>.
   */
  public static Set getJavaRepClassNames (Set reps)
  {
    Set classNames = new HashSet();
    Iterator iter = reps.iterator();
    while (iter.hasNext())
    {
      Representation rep = (Representation) iter.next();
      if (rep instanceof JavaRepresentation)
      {
        String className = ((JavaRepresentation) rep).getClassName();

        // Cuts at the first "[]", so "a.B[][]" becomes "a.B".
        int arrayIndex = className.indexOf("[]");
        if (arrayIndex != -1)
          className = className.substring(0, arrayIndex);
        classNames.add(className);
      }
    }
    return classNames;
  }

  /**
   * Collects a set of Java representations for the faults to be thrown by a
   * given method.
   */
  public static Set getFaultReps (IModelIndex index, IMethod method)
  {
    // A TreeSet without a comparator needs JavaType elements that are mutually comparable. Faults
    // without a Java representation are left out.
    Set reps = new TreeSet();
    Set faults = index.getFaultTypes(method);
    Iterator iter = faults.iterator();
    while (iter.hasNext())
    {
      IType faultType = (IType) iter.next();
      JavaType rep = (JavaType) faultType.getRepresentation(Model.javaTypeClass);
      if (rep != null)
        reps.add(rep);
    }

    return reps;
  }

  /**
   * Splits a given text to lines to set a maximum length to each line.
   * Important: existing line breaks in the text are not taken into account;
   * the text is only split at spaces.
   * 
   * @param text
   *          The text to split.
   * @param maxLength
   *          The maximum length to accept for the lines.
   * @return <code>List</code> of <code>String</code> artifacts of the origin
   *         text already split.
   */
  public static List<String> split (String text, int maxLength)
  {
    // split the text into words.
    List lines = null;
    // Only spaces separate words; tabs and line breaks stay inside a word. Empty or all-space text
    // yields an empty list.
    StringTokenizer tokenizer = new StringTokenizer(text, " ");
    List words = new ArrayList();
    while (tokenizer.hasMoreTokens())
    {
      String word = tokenizer.nextToken();
      words.add(word);
    }

    // build the lines.
    lines = new ArrayList();
    int currWordIndex = 0;
    int wordsNum = words.size();
    while (currWordIndex < wordsNum)
    {
      // initialize the current line.
      StringBuffer currLine = new StringBuffer();
      while (currWordIndex < wordsNum)
      {
        String currWord = (String) words.get(currWordIndex);
        // With maxLength 10, "aa bbb cccc" splits into "aa bbb" and "cccc", because 6 + 1 + 4 = 11
        // is more than 10. A word of maxLength or more is always taken, which keeps the outer loop
        // advancing.
        if ((currLine.length() + 1 + currWord.length() <= maxLength)
         || (currWord.length() >= maxLength))
        {
          if (currLine.length() > 0)
            currLine.append(" ");
          currLine.append(currWord);
          // now move to the next word.
          currWordIndex++;
        }
        else
        {
          // cannot add any more words to the current line - go to the next
          // one.
          // note the currWordIndex was not incremented and after we will
          // add the current line to the lines list, we will start a new one
          // with the current word as the first one.
          break;
        }
      }
      // end of adding words to the current line - add it to the result.
      lines.add(currLine.toString());
    }
    return lines;
  }

  /**
   * Returns an in-method Java comment statement for a given text.
   */
  public static String toJavaComment (String text)
  {
    StringBuffer commentStatement = new StringBuffer();
    // With the "// " prefix, a line built from a split line is at most 70 characters, unless a
    // single word is longer.
    final int maxLineLength = 67;
    String linePrefix = "// ";
    // split the text into lines.
    List lines = split(text, maxLineLength);
    int linesNum = lines.size();
    for (int i = 0; i < linesNum; i++)
    {
      StringBuffer currLine = new StringBuffer(linePrefix);
      currLine.append((String) lines.get(i));
      // Each further piece goes on a line of its own.
      if (i > 0)
        commentStatement.append(LINE_SEPARATOR);
      commentStatement.append(currLine);
    }

    return commentStatement.toString();
  }

  /**
   * Gets a text that may consist multiple lines and translates it to a Java
   * javadoc-like comment.
   * 
   * @param fullText
   *          The text to translate.
   * @param linePrefix
   *          The prefix written before each line.
   */
  public static String toJavaMultiLineComment (String fullText, String linePrefix)
  {
    StringBuffer commentStatement = new StringBuffer();
    // Each line is the prefix, then " * ", then at most 65 characters, then LINE_SEPARATOR. For
    // example, a four-space prefix gives lines of up to 72 characters. No opening or closing
    // comment markers are added here.
    final int MAX_LINE_LENGTH = 65;
    // split the text into lines.
    List lines = split(fullText, MAX_LINE_LENGTH);
    int linesNum = lines.size();
    for (int i = 0; i < linesNum; i++)
    {
      StringBuffer currLine = new StringBuffer(linePrefix);
      // add the * start of line for each line.
      currLine.append(" * ");
      // add the original text line.
      currLine.append((String) lines.get(i));
      currLine.append(LINE_SEPARATOR);
      commentStatement.append(currLine.toString());
    }

    return commentStatement.toString();
  }
}
