package com.galvofen.wsf.storage.changes;

import com.galvofen.framework.model.changes.ModelChanges;

/**
 * Changes to objects, given as a change script of model changes.
 */
public interface ObjectChanges {

    ModelChanges getChangeScript();
}
