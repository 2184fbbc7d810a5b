package com.ibm.tyto.journal;

import com.ibm.tyto.governance.Change;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * An added rdf:type makes its subject an ADD of that type, a removed one a DELETE.
 */
class RdfTypeVisitor extends SubjectInfoVisitor {

    RdfTypeVisitor(SubjectInfoCache cache) {
        super(cache);
    }

    boolean accepts(CUri property) {
        return OwlTypeUris.RDF_TYPE_CURI.equals(property);
    }

    void note(SubjectInfo info, TypedLexicalValue added, TypedLexicalValue removed) {
        info.setRdfType(toCUri(null != added ? added : removed));
        info.setChangeType(null == removed ? Change.ChangeType.ADD
                : null == added ? Change.ChangeType.DELETE : Change.ChangeType.MODIFY);
    }
}
