package com.galvofen.wsf.support.types.javafamily;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;

/**
 * Coerces Java values between the types that stand for the same RDF value.
 */
public final class JavaTypeFamily {

    public static final JavaTypeFamily INSTANCE = new JavaTypeFamily();

    private JavaTypeFamily() {
    }

    /**
     * @return the value as the type: itself when it is one, its text as a String, a URI or CUri
     *     from its text; null for null
     * @throws ClassCastException when the value has no form of the type
     */
    public Object coerce(Object value, Class type) {
        if (null == value || type.isInstance(value)) {
            return value;
        }
        String text = (value instanceof TypedLexicalValue)
                ? ((TypedLexicalValue) value).getLexicalForm() : value.toString();
        if (String.class.equals(type)) {
            return text;
        }
        if (URI.class.equals(type)) {
            return URI.create(text);
        }
        if (CUri.class.equals(type)) {
            return CUri.create(text);
        }
        throw new ClassCastException(value.getClass().getName() + " to " + type.getName());
    }
}
