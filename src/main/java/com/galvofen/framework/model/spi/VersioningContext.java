package com.galvofen.framework.model.spi;

import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;

/**
 * The store a set of change operations is made against, and the triple changes they turn into.
 */
public class VersioningContext {

    private final TripleStore _store;
    private final TripleChanges _changes;

    public VersioningContext(TripleStore store, TripleChanges changes) {
        _store = store;
        _changes = changes;
    }

    public TripleStore getTripleStore() {
        return _store;
    }

    public TripleChanges getTripleChanges() {
        return _changes;
    }
}
