package com.galvofen.wsf.modelstore.impl;

import com.galvofen.fabric.triples.Statement;
import com.galvofen.framework.model.changes.ModifyChange;
import com.galvofen.framework.model.spi.VersioningContext;

/**
 * Turns change operations into the triple changes of their context. A modify without an old
 * value retracts the current values of a functional property at the basis version.
 */
class ApplyChangesVisitor extends ToTripleChanges {

    private final ModelTripleAdapter _adapter;
    private final long _version;
    private final VersioningContext _context;

    ApplyChangesVisitor(ModelTripleAdapter adapter, long version, VersioningContext context) {
        super(context.getTripleChanges());
        _adapter = adapter;
        _version = version;
        _context = context;
    }

    @Override
    public void visitModify(ModifyChange modify) {
        long version = _adapter.concreteVersion(_version);
        if (null == modify.getOldValue()
                && _adapter.getMetadataRegistry(version).getPropertyInfo(modify.getPropertyCUri()).isFunctional()) {
            for (Statement s : _context.getTripleStore().allStatementsForSubject(version, modify.getSubjectCUri())) {
                if (s.asArc().getPredicate().equals(modify.getPropertyCUri())) {
                    _context.getTripleChanges().addDelete(s.asArc());
                }
            }
        }
        super.visitModify(modify);
    }
}
