/*
 * Maps each Arc to its SubjectPredicate key, so arcs can be grouped by subject and predicate; any
 * other input fails the cast.
 */
package com.galvofen.wsf.modelstore.impl;

import com.galvofen.fabric.triples.Arc;

import org.apache.commons.collections.Transformer;

/**
 * Gives an Arc's subject and predicate.
 */
class ToSubjectPredicateTransform implements Transformer {

    public Object transform(Object input) {
        Arc arc = (Arc) input;
        return new SubjectPredicate(arc.getSubject(), arc.getPredicate());
    }
}
