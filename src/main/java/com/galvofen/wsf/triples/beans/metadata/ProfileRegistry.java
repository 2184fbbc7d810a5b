/*
 * Defines four ways a value can be stored and picks one by datatype or by the type code in
 * w_statement. Each profile names its table, bean class and type code, turns a literal into the
 * Java value it is handled as, and builds new beans whose hash column holds a hex SHA-1 digest
 * computed as toHashed computes it, so a value can be found again by hashing it. URIs and
 * xsd:strings travel as bare Strings; plain and other typed literals stay TypedLexicalValues.
 */
package com.galvofen.wsf.triples.beans.metadata;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.PlainLiteralBean;
import com.galvofen.wsf.triples.beans.StringBean;
import com.galvofen.wsf.triples.beans.StringLiteralBeanBase;
import com.galvofen.wsf.triples.beans.TypedLiteralBean;
import com.galvofen.wsf.triples.beans.UriBean;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The value profiles: URIs (w_uri, type code 1), xsd:string literals (w_string, 2), plain
 * literals (w_plain, 3) and literals of any other datatype (w_typed, 4).
 */
public final class ProfileRegistry {

    private ProfileRegistry() {
    }

    /**
     * The hash column's name, with its double quotes kept in the string.
     */
    private static final String HASH = "\"HASH\"";

    private static final ValueTypeProfile URI = new Profile("w_uri", UriBean.class, 1) {
        public Object asJavaValue(TypedLexicalValue value) {
            return value.getLexicalForm();
        }

        public ObjectBean createBeanForJavaValue(Object javaValue) {
            // The Java value must be the URI's String, as asJavaValue above gives it; any other
            // type fails the cast.
            String uri = (String) javaValue;
            UriBean bean = new UriBean();
            bean.setUri(uri);
            // The namespace bean gets only text, cut by CUri.getNamespaceUri, and no id; for
            // example urn:x:item has no '#' or '/', so it cuts after the last ':' and gives
            // urn:x:.
            NamespaceBean namespace = new NamespaceBean();
            namespace.setNamespace(CUri.create(uri).getNamespaceUri().toString());
            bean.setNamespace(namespace);
            bean.setHash(hash(uri));
            return bean;
        }
    };

    private static final ValueTypeProfile STRING = new Profile("w_string", StringBean.class, 2) {
        public Object asJavaValue(TypedLexicalValue value) {
            return value.getLexicalForm();
        }

        public ObjectBean createBeanForJavaValue(Object javaValue) {
            return literal(new StringBean(), (String) javaValue, javaValue);
        }
    };

    private static final ValueTypeProfile PLAIN = new Profile("w_plain", PlainLiteralBean.class, 3) {
        public ObjectBean createBeanForJavaValue(Object javaValue) {
            // Plain literals arrive as the TypedLexicalValue itself, so the language reaches both
            // its column and the hash.
            TypedLexicalValue tlv = (TypedLexicalValue) javaValue;
            PlainLiteralBean bean = new PlainLiteralBean();
            bean.setLanguage(tlv.getLanguage());
            return literal(bean, tlv.getLexicalForm(), tlv);
        }
    };

    private static final ValueTypeProfile TYPED = new Profile("w_typed", TypedLiteralBean.class, 4) {
        public ObjectBean createBeanForJavaValue(Object javaValue) {
            TypedLexicalValue tlv = (TypedLexicalValue) javaValue;
            TypedLiteralBean bean = new TypedLiteralBean();
            bean.setDatatype(tlv.getType());
            return literal(bean, tlv.getLexicalForm(), tlv);
        }
    };

    /**
     * @param xsdType a datatype URI, or null for a plain literal
     */
    public static ValueTypeProfile profileFor(String xsdType) {
        // A null datatype means a plain literal; anyURI and string have their own tables, and
        // every other datatype goes to w_typed.
        if (null == xsdType) {
            return PLAIN;
        } else if (TypedLexicalValue.XSD_ANY_URI.equals(xsdType)) {
            return URI;
        } else if (TypedLexicalValue.XSD_STRING.equals(xsdType)) {
            return STRING;
        }
        return TYPED;
    }

    /** @return the profile whose values w_statement.obj_typ_cd marks with the code */
    public static ValueTypeProfile profileForTypeCode(int typeCode) {
        // Code 1 is index 0, so codes 1 to 4 give URI, STRING, PLAIN and TYPED; any other code
        // throws ArrayIndexOutOfBoundsException.
        return new ValueTypeProfile[] { URI, STRING, PLAIN, TYPED }[typeCode - 1];
    }

    private static ObjectBean literal(StringLiteralBeanBase bean, String lexical, Object javaValue) {
        bean.setSmall(lexical);
        bean.setHash(hash(javaValue));
        return bean;
    }

    /** Hashes a String as it is, and a literal as its lexical form with language or type. */
    private static String hash(Object javaValue) {
        if (javaValue instanceof TypedLexicalValue) {
            TypedLexicalValue tlv = (TypedLexicalValue) javaValue;
            // For example chat in language fr is hashed as the text chat@fr, and 5 of a datatype T
            // as 5^^T; a null language is joined as the text null.
            return digest(tlv.isPlain() ? tlv.getLexicalForm() + "@" + tlv.getLanguage()
                    : tlv.getLexicalForm() + "^^" + tlv.getType());
        }
        return digest((String) javaValue);
    }

    /** A hex SHA-1 of the text's UTF-8 bytes. */
    private static String digest(String text) {
        try {
            byte[] sum = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sum) {
                // Each byte becomes two lowercase hex digits, negative bytes included, so the
                // 20-byte SHA-1 sum yields 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private abstract static class Profile implements ValueTypeProfile {
        private final String _table;
        private final Class _beanClass;
        private final Integer _typeCode;

        Profile(String table, Class beanClass, int typeCode) {
            _table = table;
            _beanClass = beanClass;
            _typeCode = typeCode;
        }

        public String getTableName() {
            return _table;
        }

        public Class getPersistentClass() {
            return _beanClass;
        }

        public Integer getTypeCode() {
            return _typeCode;
        }

        public String getHashFieldName() {
            return HASH;
        }

        /** The literal itself, since its datatype or language is part of the value. */
        public Object asJavaValue(TypedLexicalValue value) {
            // The default for PLAIN and TYPED; URI and STRING override it with the lexical form.
            return value;
        }

        /**
         * Uses the same hash as the beans built here, so a digest from toHashed can find a stored
         * value's row.
         */
        public Object toHashed(Object javaValue) {
            return hash(javaValue);
        }
    }
}
