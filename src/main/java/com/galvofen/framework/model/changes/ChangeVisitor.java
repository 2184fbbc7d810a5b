package com.galvofen.framework.model.changes;

/**
 * Visits the operations of a ModelChanges.
 */
public interface ChangeVisitor {

    void visitAdd(AddChange add);

    void visitModify(ModifyChange modify);

    void visitRemove(RemoveChange remove);
}
