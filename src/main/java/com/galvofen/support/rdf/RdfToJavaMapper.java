package com.galvofen.support.rdf;

import com.galvofen.support.xsd.XsdDateTime;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts RDF values to Java values: URIs, strings and plain literals to String, the XSD numbers,
 * booleans and dateTime to their Java classes; a value of any other datatype stays a
 * TypedLexicalValue. It also converts Java values back to RDF values.
 */
public final class RdfToJavaMapper {

    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

    private static final RdfToJavaMapper INSTANCE = new RdfToJavaMapper();

    private final Map<String, Class> _canonical = new HashMap<String, Class>();
    private final Map<Class, String> _xsdTypes = new HashMap<Class, String>();

    private RdfToJavaMapper() {
        _canonical.put(TypedLexicalValue.XSD_ANY_URI, String.class);
        _xsdTypes.put(URI.class, TypedLexicalValue.XSD_ANY_URI);
        _xsdTypes.put(CUri.class, TypedLexicalValue.XSD_ANY_URI);
        map(TypedLexicalValue.XSD_STRING, String.class);
        map(XSD + "boolean", Boolean.class);
        map(XSD + "byte", Byte.class);
        map(XSD + "short", Short.class);
        map(XSD + "int", Integer.class);
        map(XSD + "long", Long.class);
        map(XSD + "float", Float.class);
        map(XSD + "double", Double.class);
        map(XSD + "integer", BigInteger.class);
        map(XSD + "decimal", BigDecimal.class);
        map(XsdDateTime.XSD_DATE_TIME, Date.class);
    }

    private void map(String xsdType, Class type) {
        _canonical.put(xsdType, type);
        _xsdTypes.put(type, xsdType);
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

    /**
     * @param xsdType the datatype to give the value; null picks the one of the value's class
     * @throws IllegalArgumentException when no datatype is given and the class has none
     */
    public TypedLexicalValue toRdf(Object value, String xsdType) {
        if (value instanceof TypedLexicalValue) {
            return (TypedLexicalValue) value;
        }
        String type = (null == xsdType) ? _xsdTypes.get(value.getClass()) : xsdType;
        if (null == type) {
            throw new IllegalArgumentException("No datatype for " + value.getClass().getName());
        }
        String lexical = (value instanceof Date) ? new XsdDateTime((Date) value).toLexical() : value.toString();
        return TypedLexicalValue.create(lexical, type);
    }
}
