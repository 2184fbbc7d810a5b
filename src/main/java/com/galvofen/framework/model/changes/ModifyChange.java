package com.galvofen.framework.model.changes;

import com.galvofen.wsf.support.types.TypedLexicalValue;

/**
 * Replaces a value of a property. Without an old value, the property's current values are
 * replaced.
 */
public class ModifyChange extends ChangeOperation {

    private TypedLexicalValue _oldValue;

    public TypedLexicalValue getOldValue() {
        return _oldValue;
    }

    public void setOldValue(TypedLexicalValue oldValue) {
        _oldValue = oldValue;
    }

    @Override
    public void accept(ChangeVisitor visitor) {
        visitor.visitModify(this);
    }

    @Override
    public String toString() {
        return super.toString() + " was " + _oldValue;
    }
}
