package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.support.uri.CUri;

import java.util.Collection;
import java.util.Collections;

/**
 * Which statements to list: any field left null does not restrict.
 */
public class ListStatementPattern {

    private final CUri _subjectNs;
    private final Collection<CUri> _subjectUris;
    private final Collection<CUri> _predicateUris;
    private final Integer _version;

    /**
     * @param subjectNs the namespace the subjects are registered in
     * @param subjectUris the subjects
     * @param predicateUris the predicates
     * @param version the version at which the statements are live
     */
    public ListStatementPattern(CUri subjectNs, Collection<CUri> subjectUris, Collection<CUri> predicateUris,
                                Integer version) {
        _subjectNs = subjectNs;
        _subjectUris = subjectUris;
        _predicateUris = predicateUris;
        _version = version;
    }

    /** The statements about one subject, live at the version, or of every version for null. */
    public static ListStatementPattern forSubject(Integer version, CUri subject) {
        return new ListStatementPattern(null, Collections.singleton(subject), null, version);
    }

    public CUri getSubjectNs() {
        return _subjectNs;
    }

    public Collection<CUri> getSubjectUris() {
        return _subjectUris;
    }

    public Collection<CUri> getPredicateUris() {
        return _predicateUris;
    }

    public Integer getVersion() {
        return _version;
    }
}
