/*
 * Holds the RDF Schema namespace and the label, comment and range property URIs, each built by
 * appending the local name to the namespace's string form.
 */
package com.galvofen.support.rdf;

import com.galvofen.wsf.support.uri.CUri;

/**
 * URIs of RDF Schema.
 */
public final class RdfsConstants {

    private RdfsConstants() {
    }

    public static final CUri RDFS_NS_CURI = CUri.create("http://www.w3.org/2000/01/rdf-schema#");
    public static final CUri RDFS_LABEL_CURI = CUri.create(RDFS_NS_CURI + "label");
    public static final CUri RDFS_COMMENT_CURI = CUri.create(RDFS_NS_CURI + "comment");
    public static final CUri RDFS_RANGE_CURI = CUri.create(RDFS_NS_CURI + "range");
}
