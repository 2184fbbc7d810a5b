/*
 * A visitor that writes each change operation into one TripleChanges as inserts and deletes of
 * arcs built from the operation's subject, property and value. The static entry point creates that
 * TripleChanges from the script and visits it, while subclasses pass in one they already have.
 */
package com.galvofen.wsf.modelstore.impl;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ChangeVisitor;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.changes.ModifyChange;
import com.galvofen.framework.model.changes.RemoveChange;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.types.TypedLexicalValue;

/**
 * Turns change operations into triple changes: an add asserts, a remove retracts, a modify
 * retracts its old value, if it has one, and asserts the new one.
 */
class ToTripleChanges implements ChangeVisitor {

    private final TripleChanges _changes;

    ToTripleChanges(TripleChanges changes) {
        _changes = changes;
    }

    static TripleChanges toTripleChanges(ModelChanges script) {
        TripleChanges tc = new TripleChanges(script);
        script.visit(new ToTripleChanges(tc));
        return tc;
    }

    public void visitAdd(AddChange add) {
        _changes.addInsert(arc(add, add.getValue()));
    }

    public void visitRemove(RemoveChange remove) {
        _changes.addDelete(arc(remove, remove.getValue()));
    }

    public void visitModify(ModifyChange modify) {
        // A modify with no old value adds only the insert; ApplyChangesVisitor adds the
        // retractions of functional values before it calls this. For example, p changing from a to
        // b on s gives a delete of (s, p, a) and then an insert of (s, p, b).
        if (null != modify.getOldValue()) {
            _changes.addDelete(arc(modify, modify.getOldValue()));
        }
        _changes.addInsert(arc(modify, modify.getValue()));
    }

    static Arc arc(ChangeOperation op, TypedLexicalValue value) {
        return new Arc(op.getSubjectCUri(), op.getPropertyCUri(), value);
    }
}
