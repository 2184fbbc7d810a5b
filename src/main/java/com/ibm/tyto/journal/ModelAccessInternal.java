package com.ibm.tyto.journal;

import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ModelChanges;

import java.util.List;

/**
 * What governance and the journal need of a model access beyond its public face.
 */
public interface ModelAccessInternal {

    /**
     * Applies the changes as they are, without the journal.
     *
     * @return the new version
     */
    long applyChangesInternal(ModelChanges changes);

    ModelQuery explicitQuery(String description, String rdqlQuery);

    /** @return the first column's values of that type, at the current version */
    List find(Class type, ModelQuery query);
}
