package com.ibm.tyto.journal;

import com.galvofen.framework.triples.TripleStore;
import com.galvofen.wsf.modelstore.DocumentAccess;

/**
 * The journal of a working store and its model.
 */
public class JournalAccessImpl implements JournalAccess {

    private final TripleStore _tripleStore;
    private final DocumentAccess _documentAccess;

    public JournalAccessImpl(TripleStore tripleStore, DocumentAccess documentAccess) {
        _tripleStore = tripleStore;
        _documentAccess = documentAccess;
    }
}
