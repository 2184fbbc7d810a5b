package com.galvofen.wsf.triples.assertions;

import com.galvofen.wsf.support.uri.CUri;

/**
 * A statement that made a condition fail.
 */
public interface FailedTripleAssertionContext {

    CUri getInvolvedSubject();

    CUri getInvolvedProperty();

    long getInvolvedVersionFrom();

    long getInvolvedVersionTo();

    /** @return the submitter of the version that wrote the statement */
    String getLastUser();
}
