package com.galvofen.support.rdf;

import com.galvofen.wsf.support.uri.CUri;

/**
 * URIs of RDF Schema.
 */
public final class RdfsConstants {

    private RdfsConstants() {
    }

    public static final CUri RDFS_NS_CURI = CUri.create("http://www.w3.org/2000/01/rdf-schema#");
}
