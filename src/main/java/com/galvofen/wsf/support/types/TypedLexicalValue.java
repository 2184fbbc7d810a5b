/*
 * An immutable value object for an RDF literal. The factories fix either a datatype or a language;
 * the URI factories tag the URI text as xsd:anyURI, and forString tags its text as xsd:string.
 * Equality, hashing and printing all follow the three fields.
 */
package com.galvofen.wsf.support.types;

import com.galvofen.wsf.support.uri.CUri;

import java.io.Serializable;
import java.net.URI;

/**
 * An RDF value: a lexical form with an XSD datatype URI, or, for a plain literal, with no datatype
 * and an optional language.
 */
public final class TypedLexicalValue implements Serializable {

    public static final String XSD_ANY_URI = "http://www.w3.org/2001/XMLSchema#anyURI";
    public static final String XSD_STRING = "http://www.w3.org/2001/XMLSchema#string";

    private final String _lexicalForm;
    private final String _type;
    private final String _language;

    /**
     * Private, so that values come only from the factories; create with a null type yields a plain
     * literal with no language.
     */
    private TypedLexicalValue(String lexicalForm, String type, String language) {
        _lexicalForm = lexicalForm;
        _type = type;
        _language = language;
    }

    public static TypedLexicalValue create(String lexicalForm, String type) {
        return new TypedLexicalValue(lexicalForm, type, null);
    }

    public static TypedLexicalValue createPlain(String lexicalForm, String language) {
        return new TypedLexicalValue(lexicalForm, null, language);
    }

    public static TypedLexicalValue forUri(CUri uri) {
        return create(uri.toString(), XSD_ANY_URI);
    }

    public static TypedLexicalValue forUri(URI uri) {
        return create(uri.toString(), XSD_ANY_URI);
    }

    public static TypedLexicalValue forString(String value) {
        return create(value, XSD_STRING);
    }

    /** @return the XSD datatype URI, or null for a plain literal */
    public String getType() {
        return _type;
    }

    public String getLexicalForm() {
        return _lexicalForm;
    }

    public String getLanguage() {
        return _language;
    }

    public boolean isPlain() {
        return null == _type;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TypedLexicalValue)) {
            return false;
        }
        TypedLexicalValue other = (TypedLexicalValue) obj;
        // A null matches only a null, so a plain value never equals a typed one with the same
        // lexical form.
        return same(_lexicalForm, other._lexicalForm) && same(_type, other._type)
                && same(_language, other._language);
    }

    private static boolean same(String a, String b) {
        return (null == a) ? null == b : a.equals(b);
    }

    @Override
    public int hashCode() {
        // String.valueOf lets null fields hash as the text null. Language is left out, which stays
        // consistent with equals because equal values share their lexical form and type.
        return 31 * String.valueOf(_lexicalForm).hashCode() + String.valueOf(_type).hashCode();
    }

    @Override
    public String toString() {
        // Plain values print as "hi"@en, or as "hi" when there is no language; typed ones print as
        // "hi"^^<type URI>.
        if (isPlain()) {
            return '"' + _lexicalForm + '"' + (null == _language ? "" : "@" + _language);
        }
        return '"' + _lexicalForm + "\"^^<" + _type + '>';
    }
}
