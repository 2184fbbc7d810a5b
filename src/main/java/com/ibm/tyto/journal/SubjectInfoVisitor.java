package com.ibm.tyto.journal;

import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ChangeVisitor;
import com.galvofen.framework.model.changes.ModifyChange;
import com.galvofen.framework.model.changes.RemoveChange;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * An augmentation step that notes, in the subject infos, what the operations on one property
 * tell of their subjects.
 */
abstract class SubjectInfoVisitor implements ChangeVisitor {

    private final SubjectInfoCache _cache;

    SubjectInfoVisitor(SubjectInfoCache cache) {
        _cache = cache;
    }

    /** @return whether operations on the property matter to this step */
    abstract boolean accepts(CUri property);

    /**
     * @param added the value the operation adds, or null
     * @param removed the value the operation removes, or null
     */
    abstract void note(SubjectInfo info, TypedLexicalValue added, TypedLexicalValue removed);

    public void visitAdd(AddChange add) {
        execute(add, add.getValue(), null);
    }

    public void visitModify(ModifyChange modify) {
        execute(modify, modify.getValue(), modify.getOldValue());
    }

    public void visitRemove(RemoveChange remove) {
        execute(remove, null, remove.getValue());
    }

    private void execute(ChangeOperation op, TypedLexicalValue added, TypedLexicalValue removed) {
        if (accepts(op.getPropertyCUri())) {
            note(_cache.infoFor(op.getSubjectCUri()), added, removed);
        }
    }

    static CUri toCUri(TypedLexicalValue value) {
        return CUri.create(value.getLexicalForm());
    }
}
