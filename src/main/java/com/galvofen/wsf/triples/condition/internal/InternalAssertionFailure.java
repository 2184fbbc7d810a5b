package com.galvofen.wsf.triples.condition.internal;

import com.galvofen.wsf.triples.assertions.FailedTripleAssertionContext;

import java.util.List;

/**
 * A condition failed; the contexts name the statements that made it fail.
 */
public class InternalAssertionFailure extends RuntimeException {

    private final List<FailedTripleAssertionContext> _contexts;

    public InternalAssertionFailure(List<FailedTripleAssertionContext> contexts) {
        super(contexts.size() + " statements failed the condition");
        _contexts = contexts;
    }

    public List<FailedTripleAssertionContext> getContexts() {
        return _contexts;
    }
}
