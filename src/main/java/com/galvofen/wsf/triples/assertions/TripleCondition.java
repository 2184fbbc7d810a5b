package com.galvofen.wsf.triples.assertions;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * A check on the statements of a store at a write version: a pattern that some live statement
 * must match, or that none may match. A part left null matches any value.
 */
public interface TripleCondition {

    /** @return the name of the check */
    String getAssertionName();

    /** @return what the check was made for, reported when it fails */
    Object getCause();

    CUri getSubject();

    CUri getProperty();

    TypedLexicalValue getValue();

    /** @return true when some live statement must match, false when none may */
    boolean isExpected();
}
