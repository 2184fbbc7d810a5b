package com.galvofen.wsf.modelstore.assertions;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * A model-level assertion: statements matching the pattern must, or must not, exist at the write
 * version. A null part matches anything.
 */
public class ModelCondition {

    private final Object _cause;
    private final CUri _subject;
    private final CUri _property;
    private final TypedLexicalValue _value;
    private final boolean _expected;
    private final boolean _includeInReport;

    /**
     * @param cause what a failure report names
     * @param expected true when a matching statement must exist, false when none may
     * @param includeInReport whether a failure lists the cause in the report
     */
    public ModelCondition(Object cause, CUri subject, CUri property, TypedLexicalValue value,
                          boolean expected, boolean includeInReport) {
        _cause = cause;
        _subject = subject;
        _property = property;
        _value = value;
        _expected = expected;
        _includeInReport = includeInReport;
    }

    public Object getCause() {
        return _cause;
    }

    public CUri getSubject() {
        return _subject;
    }

    public CUri getProperty() {
        return _property;
    }

    public TypedLexicalValue getValue() {
        return _value;
    }

    public boolean isExpected() {
        return _expected;
    }

    public boolean isIncludeInReport() {
        return _includeInReport;
    }
}
