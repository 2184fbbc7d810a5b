package com.galvofen.wsf.modelstore;

import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Creates an instance in a session.
 */
public interface CreateThingOperation {

    /** Sets the ontology class of the instance to create. */
    void setOntType(CUri type);

    IThing create();
}
