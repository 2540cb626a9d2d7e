package com.calnera.jsystem.xml;

/**
 * Describes how to perform XML validation while parsing XML data.
 * Relevant only for syntax validation of XML data, not for semantic validation.
 * @see XMLReader#setValidationType(com.calnera.jsystem.xml.ValidationType) 
 */
public final class ValidationType
{

/**
 * Perform Document Type Definition (DTD) validation of the input XML data.
 */
    public static final ValidationType DTD = new ValidationType("DTD");

/**
 * Perform XML Schema Definition (XSD) validation of the input XML data.
 */
    public static final ValidationType XSD = new ValidationType("XSD");

/**
 * Do not perform any additional validations of the input XML data.
 * Input data will still be checked for set of syntax rules that all well-formed XML documents must meet.
 */
    public static final ValidationType NONE = new ValidationType("NONE");

    private String _value;

    /**
     * The private constructor limits instances to the three constants, so callers compare them
     * with == and !=, as XMLReader does.
     */
    private ValidationType(String value)
    {
        _value = value;
    }

/**
 * @inheritDoc
 */
    public String toString()
    {
        return "ValidationType{" + _value + "}";
    }
}
