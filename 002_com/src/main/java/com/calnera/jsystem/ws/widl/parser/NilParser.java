/*
 * Representation parser for a WIDL file, adding nothing to RepParserBase.
 */
package com.calnera.jsystem.ws.widl.parser;

public class NilParser extends RepParserBase {
   public NilParser(WidlFile widlFile) {
      super(widlFile);
   }
}
