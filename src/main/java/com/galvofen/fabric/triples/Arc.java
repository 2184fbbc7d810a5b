/*
 * An immutable triple that serves as the unit of inserts and deletes. Equality and hashing cover
 * all three parts, so arcs can sit in hash sets and a repeated arc counts once.
 */
package com.galvofen.fabric.triples;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * A triple: subject, predicate and object. Arcs with equal parts are equal.
 */
public final class Arc {

    private final CUri _subject;
    private final CUri _predicate;
    private final TypedLexicalValue _object;

    public Arc(CUri subject, CUri predicate, TypedLexicalValue object) {
        _subject = subject;
        _predicate = predicate;
        _object = object;
    }

    public CUri getSubject() {
        return _subject;
    }

    public CUri getPredicate() {
        return _predicate;
    }

    public TypedLexicalValue getObject() {
        return _object;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so comparing with null returns false without a check of
        // its own.
        if (!(obj instanceof Arc)) {
            return false;
        }
        Arc other = (Arc) obj;
        return _subject.equals(other._subject) && _predicate.equals(other._predicate) && _object.equals(other._object);
    }

    @Override
    public int hashCode() {
        // Every part must be non-null, or equals and hashCode throw NullPointerException.
        return (_subject.hashCode() * 31 + _predicate.hashCode()) * 31 + _object.hashCode();
    }

    @Override
    public String toString() {
        // Prints as "<s> <p> " and then the object in its own form.
        return "<" + _subject + "> <" + _predicate + "> " + _object;
    }
}
