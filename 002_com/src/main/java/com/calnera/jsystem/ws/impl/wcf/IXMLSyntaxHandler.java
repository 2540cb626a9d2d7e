/*
 * Paired start and end callbacks for each syntactic token kind. Each callback receives the
 * XMLScanner itself rather than extracted text, so any token data an implementation needs must be
 * read from the scanner during the call.
 */
package com.calnera.jsystem.ws.impl.wcf;

public interface IXMLSyntaxHandler 
{
	void onStartElementName(XMLScanner scanner);
	void onEndElementName(XMLScanner scanner);
	void onStartAttributeName(XMLScanner scanner);
	void onEndAttributeName(XMLScanner scanner);
	void onStartAttributeValue(XMLScanner scanner);
	void onEndAttributeValue(XMLScanner scanner);
	void onStartCharacters(XMLScanner scanner);
	void onEndCharacters(XMLScanner scanner);
	void onStartCDATA(XMLScanner scanner);
	void onEndCDATA(XMLScanner scanner);
	void onStartComment(XMLScanner scanner);
	void onEndComment(XMLScanner scanner);
	void onStartProcessingInstruction(XMLScanner scanner);
	void onEndProcessingInstruction(XMLScanner scanner);
	void onStartEntityName(XMLScanner scanner);
	void onEndEntityName(XMLScanner scanner);
}
