/*
 * Holds the model access a session was built on, and implements load by running the load operation
 * supplied by the concrete session's createLoadOperation.
 */
package com.galvofen.wsf.modelstore;

import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.uri.CUri;

/**
 * The base of sessions on a model access.
 */
public abstract class AbstractInstanceAccess implements InstanceAccess {

    private final ModelAccess _modelAccess;

    protected AbstractInstanceAccess(ModelAccess modelAccess) {
        _modelAccess = modelAccess;
    }

    public ModelAccess getModelAccess() {
        return _modelAccess;
    }

    public IThing load(CUri id) {
        return createLoadOperation(id).load();
    }
}
