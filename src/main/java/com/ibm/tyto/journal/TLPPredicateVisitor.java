/*
 * Picks out change operations whose property is the top-level-parent predicate, for add, modify
 * and remove alike. It reads each value as the URI of the subject's top-level object. Every
 * subject-to-TLO pair is checked against the pairs seen earlier by this visitor instance, so the
 * order of visits affects which problems get logged. A conflict is only logged as severe. The pair
 * is still recorded and passed to the shared AugmentationState through foundChild.
 */
package com.ibm.tyto.journal;

import com.ibm.tyto.governance.g11n.GovernanceGlobalization;
import com.ibm.websphere.repository.base.BaseOntology;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ChangeVisitor;
import com.galvofen.framework.model.changes.ModifyChange;
import com.galvofen.framework.model.changes.RemoveChange;
import com.galvofen.wsf.support.uri.CUri;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The first step in the {#link ChangeSet} augmentation process. Several Fabric nodes are related to
 * the same TLO, as specified by the TLP predicate.
 * 
 * See {@link AugmentationProcessor}.
 */
class TLPPredicateVisitor implements ChangeVisitor {

    private static final Translations TLNS = GovernanceGlobalization.getTranslations();
    private static final Logger LOG = Logger.getLogger(TLPPredicateVisitor.class.getName());

    private final AugmentationState _state;
    /**
     * Maps each child subject to the TLO it last declared. It keeps growing across every visit
     * made by this instance.
     */
    private final Map<CUri, CUri> _tloBySubject = new HashMap<CUri, CUri>();

    TLPPredicateVisitor(AugmentationState state) {
        _state = state;
    }

    public void visitAdd(AddChange add) {
        execute(add);
    }

    public void visitModify(ModifyChange modify) {
        execute(modify);
    }

    public void visitRemove(RemoveChange remove) {
        execute(remove);
    }

    private void execute(ChangeOperation co) {
        if (!hasTlpPredicate(co)) {
            return;
        }
        verify(subjectFor(co), tlpFor(co));
        _state.foundChild(subjectFor(co), tlpFor(co));
    }

    /**
     * Only the first matching check is logged. For example, after A→T, a visit of B→A finds A
     * already recorded as a child and logs nested-tlp. A visit of T→U instead finds T used as a
     * TLO and logs nested-child.
     */
    private void verify(CUri subject, CUri tlo) {

        if (_tloBySubject.containsKey(tlo)) {
            MLMessage mlm = TLNS.getMLMessage("augmentation.nested-tlp");
            mlm.addArgument(tlo);
            LOG.severe(mlm.toString());
        } else if (_tloBySubject.containsValue(subject)) {
            MLMessage mlm = TLNS.getMLMessage("augmentation.nested-child");
            mlm.addArgument(subject);
            LOG.severe(mlm.toString());
        } else if (_tloBySubject.containsKey(subject)) {
            if (!tlo.equals(_tloBySubject.get(subject))) {
                MLMessage mlm = TLNS.getMLMessage("augmentation.more-than-one-tlp");
                mlm.addArgument(subject);
                LOG.severe(mlm.toString());
            }
        }
        // This runs even after a conflict is logged, so a later TLP for the same subject replaces
        // the earlier one.
        _tloBySubject.put(subject, tlo);
    }

    private static CUri subjectFor(ChangeOperation co) {
        return co.getSubjectCUri();
    }

    private static CUri tlpFor(ChangeOperation co) {
        // The change's value is parsed from its lexical form into the TLO URI.
        return CUri.create(co.getValue().getLexicalForm());
    }

    private static boolean hasTlpPredicate(ChangeOperation co) {
        CUri propertyCUri = co.getPropertyCUri();
        return propertyCUri.equals(BaseOntology.Properties.TOP_LEVEL_PARENT_CURI);
    }
}
