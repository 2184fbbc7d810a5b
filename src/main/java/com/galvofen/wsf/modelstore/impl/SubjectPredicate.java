/*
 * An immutable key under which two statements on the same subject and predicate are equal whatever
 * their values; equals and hashCode use both parts.
 */
package com.galvofen.wsf.modelstore.impl;

import com.galvofen.wsf.support.uri.CUri;

/**
 * A subject and a predicate, as a key.
 */
final class SubjectPredicate {

    private final CUri _subject;
    private final CUri _predicate;

    SubjectPredicate(CUri subject, CUri predicate) {
        _subject = subject;
        _predicate = predicate;
    }

    CUri getPredicate() {
        return _predicate;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SubjectPredicate && _subject.equals(((SubjectPredicate) obj)._subject)
                && _predicate.equals(((SubjectPredicate) obj)._predicate);
    }

    @Override
    public int hashCode() {
        // For example, the keys taken from arcs (s, p, a) and (s, p, b) hash and compare equal.
        return 31 * _subject.hashCode() + _predicate.hashCode();
    }
}
