package com.galvofen.wsf.modelstore;

import com.galvofen.wsf.model.IThing;

/**
 * Loads an instance into a session.
 */
public interface LoadThingOperation {

    IThing load();
}
