package com.galvofen.wsf.triples.beans;

/**
 * An xsd:string literal, a row of w_string.
 */
public class StringBean extends StringLiteralBeanBase {

    @Override
    public Object toObject() {
        return getSmall();
    }
}
