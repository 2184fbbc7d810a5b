/*
 * Holds the type-of predicate in two forms, the library's CUri and java.net.URI, both naming
 * rdf:type.
 */
package com.galvofen.framework.model;

import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;

/**
 * Predicates the model gives a meaning to.
 */
public final class PredicateConstants {

    /**
     * Private so that this holder of constants is never instantiated.
     */
    private PredicateConstants() {
    }

    public static final CUri TYPE_OF_CURI = OwlTypeUris.RDF_TYPE_CURI;
    public static final URI TYPE_OF = TYPE_OF_CURI.asUri();
}
