package com.galvofen.wsf.triples.changes;

import com.galvofen.wsf.triples.assertions.FailedTripleAssertionContext;

/**
 * The cause of a failed condition with one statement that made it fail.
 */
public class FailedTripleAssertionCauseWithContext {

    private final Object _cause;
    private final FailedTripleAssertionContext _context;

    public FailedTripleAssertionCauseWithContext(Object cause, FailedTripleAssertionContext context) {
        _cause = cause;
        _context = context;
    }

    public Object getCause() {
        return _cause;
    }

    public FailedTripleAssertionContext getContext() {
        return _context;
    }
}
