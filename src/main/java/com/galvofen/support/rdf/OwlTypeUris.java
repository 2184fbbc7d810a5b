/*
 * Constants for the RDF and OWL namespaces and for terms in them, each term built by appending its
 * local name to its namespace.
 */
package com.galvofen.support.rdf;

import com.galvofen.wsf.support.uri.CUri;

/**
 * URIs of RDF and OWL.
 */
public final class OwlTypeUris {

    private OwlTypeUris() {
    }

    public static final CUri RDF_NS_CURI = CUri.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    public static final CUri OWL_NS_CURI = CUri.create("http://www.w3.org/2002/07/owl#");
    /**
     * Static fields initialize in textual order, so the namespace constants must stay above these
     * terms, or the concatenation would see null.
     */
    public static final CUri RDF_TYPE_CURI = CUri.create(RDF_NS_CURI + "type");
    public static final CUri OWL_OBJECT_PROPERTY_CURI = CUri.create(OWL_NS_CURI + "ObjectProperty");
    public static final CUri OWL_FUNCTIONAL_PROPERTY_CURI = CUri.create(OWL_NS_CURI + "FunctionalProperty");
}
