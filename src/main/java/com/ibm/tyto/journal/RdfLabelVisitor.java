package com.ibm.tyto.journal;

import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Notes the subject's rdfs:label: the one the changes set, else the one they remove.
 */
class RdfLabelVisitor extends SubjectInfoVisitor {

    RdfLabelVisitor(SubjectInfoCache cache) {
        super(cache);
    }

    boolean accepts(CUri property) {
        return RdfsConstants.RDFS_LABEL_CURI.equals(property);
    }

    void note(SubjectInfo info, TypedLexicalValue added, TypedLexicalValue removed) {
        if (null != added || null == info.getLabel()) {
            info.setLabel((null != added ? added : removed).getLexicalForm());
        }
    }
}
