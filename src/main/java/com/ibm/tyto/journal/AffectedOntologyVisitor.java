/*
 * For each change to a subject's ontology property, records the named ontology as one the
 * subject's info affects.
 */
package com.ibm.tyto.journal;

import com.ibm.websphere.repository.base.BaseOntology;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Notes the ontology a subject names through its ontology property.
 */
class AffectedOntologyVisitor extends SubjectInfoVisitor {

    AffectedOntologyVisitor(SubjectInfoCache cache) {
        super(cache);
    }

    boolean accepts(CUri property) {
        return BaseOntology.Properties.ONTOLOGY_CURI.equals(property);
    }

    void note(SubjectInfo info, TypedLexicalValue added, TypedLexicalValue removed) {
        // The added value wins, so a modify notes only the new ontology and a remove notes the old
        // one.
        info.addAffectedOntology(toCUri(null != added ? added : removed));
    }
}
