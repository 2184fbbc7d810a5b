/*
 * Rebuilds a plain literal from the lexical form in small and the language column.
 */
package com.galvofen.wsf.triples.beans;

import com.galvofen.wsf.support.types.TypedLexicalValue;

/**
 * A plain literal with an optional language, a row of w_plain.
 */
public class PlainLiteralBean extends StringLiteralBeanBase {

    private String _language;

    public String getLanguage() {
        return _language;
    }

    public void setLanguage(String language) {
        _language = language;
    }

    @Override
    public Object toObject() {
        // Returns the literal itself, not its text, since two plain literals that differ only in
        // language are different values.
        return toTypedLexicalValue();
    }

    @Override
    public TypedLexicalValue toTypedLexicalValue() {
        return TypedLexicalValue.createPlain(getSmall(), _language);
    }
}
