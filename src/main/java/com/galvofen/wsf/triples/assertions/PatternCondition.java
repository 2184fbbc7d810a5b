/*
 * Holds the parts of one triple condition exactly as given, for an evaluator to read back through
 * the TripleCondition getters; nothing is checked or copied, so any part may be null.
 */
package com.galvofen.wsf.triples.assertions;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * A triple condition given by its parts.
 */
public class PatternCondition implements TripleCondition {

    private final String _name;
    private final Object _cause;
    private final CUri _subject;
    private final CUri _property;
    private final TypedLexicalValue _value;
    /**
     * True asks for at least one live match; false forbids every match.
     */
    private final boolean _expected;

    /**
     * Stores each argument as it is; a null subject, property or value stays null.
     */
    public PatternCondition(String name, Object cause, CUri subject, CUri property, TypedLexicalValue value,
                            boolean expected) {
        _name = name;
        _cause = cause;
        _subject = subject;
        _property = property;
        _value = value;
        _expected = expected;
    }

    public String getAssertionName() {
        return _name;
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
}
