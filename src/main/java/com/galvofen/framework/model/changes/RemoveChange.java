package com.galvofen.framework.model.changes;

/**
 * Removes a value from a property.
 */
public class RemoveChange extends ChangeOperation {

    @Override
    public void accept(ChangeVisitor visitor) {
        visitor.visitRemove(this);
    }
}
