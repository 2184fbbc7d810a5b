/*
 * Turns a w_string row back into an xsd:string value.
 */
package com.galvofen.wsf.triples.beans;

import com.galvofen.wsf.support.types.TypedLexicalValue;

/**
 * An xsd:string literal, a row of w_string.
 */
public class StringBean extends StringLiteralBeanBase {

    @Override
    public Object toObject() {
        // The Java value is the bare String, the same form the STRING profile's asJavaValue gives.
        return getSmall();
    }

    @Override
    public TypedLexicalValue toTypedLexicalValue() {
        return TypedLexicalValue.forString(getSmall());
    }
}
