package com.ibm.websphere.repository.base;

import com.galvofen.wsf.support.uri.CUri;

/**
 * The base ontology that every stored object may use.
 */
public final class BaseOntology {

    private BaseOntology() {
    }

    public static final String NS = "http://galvofen.com/ontology/base#";

    /**
     * Properties of the base ontology.
     */
    public static final class Properties {

        private Properties() {
        }

        /** The ontology (logical namespace) a subject belongs to. */
        public static final CUri ONTOLOGY_CURI = CUri.create(NS + "ontology");

        /** The top-level object a child object belongs to. */
        public static final CUri TOP_LEVEL_PARENT_CURI = CUri.create(NS + "topLevelParent");
    }
}
