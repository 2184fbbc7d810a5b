package com.galvofen.wsf.triples.assertions;

/**
 * A check on the statements of a store at a write version.
 */
public interface TripleCondition {

    /** @return the name of the check */
    String getAssertionName();

    /** @return what the check was made for, reported when it fails */
    Object getCause();
}
