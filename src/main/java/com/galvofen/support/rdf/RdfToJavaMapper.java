package com.galvofen.support.rdf;

import com.galvofen.support.xsd.XsdDateTime;
import com.galvofen.wsf.support.types.TypedLexicalValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts RDF values to Java values: URIs, strings and plain literals to String, the XSD numbers,
 * booleans and dateTime to their Java classes; a value of any other datatype stays a
 * TypedLexicalValue.
 */
public final class RdfToJavaMapper {

    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

    private static final RdfToJavaMapper INSTANCE = new RdfToJavaMapper();

    private final Map<String, Class> _canonical = new HashMap<String, Class>();

    private RdfToJavaMapper() {
        _canonical.put(TypedLexicalValue.XSD_ANY_URI, String.class);
        _canonical.put(TypedLexicalValue.XSD_STRING, String.class);
        _canonical.put(XSD + "boolean", Boolean.class);
        _canonical.put(XSD + "byte", Byte.class);
        _canonical.put(XSD + "short", Short.class);
        _canonical.put(XSD + "int", Integer.class);
        _canonical.put(XSD + "long", Long.class);
        _canonical.put(XSD + "float", Float.class);
        _canonical.put(XSD + "double", Double.class);
        _canonical.put(XSD + "integer", BigInteger.class);
        _canonical.put(XSD + "decimal", BigDecimal.class);
        _canonical.put(XsdDateTime.XSD_DATE_TIME, Date.class);
    }

    public static RdfToJavaMapper getInstance() {
        return INSTANCE;
    }

    /** @return the Java class that values of the XSD datatype convert to; null means plain */
    public Object canonicalTargetType(String xsdType) {
        if (null == xsdType) {
            return String.class;
        }
        Class type = _canonical.get(xsdType);
        return (null == type) ? TypedLexicalValue.class : type;
    }

    /**
     * @param targetType the Java class to convert to
     * @throws IllegalArgumentException when the value has no form of that class
     */
    public Object convert(TypedLexicalValue value, Object targetType) {
        String lexical = value.getLexicalForm();
        if (String.class.equals(targetType)) {
            return lexical;
        }
        if (TypedLexicalValue.class.equals(targetType)) {
            return value;
        }
        if (Boolean.class.equals(targetType)) {
            return Boolean.valueOf(lexical.trim());
        }
        if (Date.class.equals(targetType)) {
            return XsdDateTime.parse(lexical).toDate();
        }
        try {
            return ((Class) targetType).getConstructor(String.class).newInstance(lexical.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException(value + " as " + targetType, e);
        }
    }
}
