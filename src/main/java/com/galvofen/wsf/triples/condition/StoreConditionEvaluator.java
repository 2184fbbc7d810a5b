/*
 * Decides whether one triple condition holds among the statements of a single partition live at a
 * write version, throwing InternalAssertionFailure that describes the statements behind a failure.
 * matches finds the live statements fitting the condition's subject, property and value; execute
 * then reports either the one missing match or each forbidden one, reading subjects and predicates
 * back as URIs and each submitter from the same partition's version records.
 */
package com.galvofen.wsf.triples.condition;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.FailedTripleAssertionContext;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.condition.internal.InternalAssertionFailure;
import com.galvofen.wsf.triples.dao.IStatementDao;
import com.galvofen.wsf.triples.dao.IValueDao;
import com.galvofen.wsf.triples.dao.IVersionDao;
import com.galvofen.wsf.triples.dao.ListStatementPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks triple conditions against the statements of one partition live at the write version.
 */
public class StoreConditionEvaluator implements IConditionEvaluator {

    /**
     * The w_uri profile, used to read subject and predicate ids back as URI text.
     */
    private static final ValueTypeProfile URI_PROFILE = ProfileRegistry.profileFor(TypedLexicalValue.XSD_ANY_URI);

    private final IStatementDao _statements;
    private final IValueDao _values;
    private final IVersionDao _versions;
    private final Integer _partitionId;

    public StoreConditionEvaluator(IStatementDao statements, IValueDao values, IVersionDao versions,
                                   Integer partitionId) {
        _statements = statements;
        _values = values;
        _versions = versions;
        _partitionId = partitionId;
    }

    /**
     * @throws InternalAssertionFailure naming each live statement that matches a pattern none may
     * match, or, where a match is missing, the pattern's subject and property at the write version
     */
    public void execute(TripleCondition condition, Integer writeVersion) {
        List<StatementBean> matches = matches(condition, writeVersion);
        List<FailedTripleAssertionContext> contexts = new ArrayList<FailedTripleAssertionContext>();
        // An expected pattern with no match yields one context built from the pattern's own
        // subject and property, which may be null, spanning only the write version and naming its
        // submitter.
        if (condition.isExpected() && matches.isEmpty()) {
            contexts.add(new Context(condition.getSubject(), condition.getProperty(), writeVersion, writeVersion,
                _versions.getVersionRecord(writeVersion, _partitionId).getSubmitter()));
        } else if (!condition.isExpected()) {
            for (StatementBean match : matches) {
                contexts.add(new Context(uri(match.getSubjectId()), uri(match.getPredicateId()),
                    match.getVersionFrom(), match.getVersionTo(),
                    _versions.getVersionRecord(match.getVersionFrom(), _partitionId).getSubmitter()));
            }
        }
        if (!contexts.isEmpty()) {
            // All contexts are reported together in one throw, after every match has been
            // examined.
            throw new InternalAssertionFailure(contexts);
        }
    }

    private List<StatementBean> matches(TripleCondition condition, Integer version) {
        ObjectBean value = null;
        if (null != condition.getValue()) {
            value = _values.load(condition.getValue(), ProfileRegistry.profileFor(condition.getValue().getType()));
            // A value that was never stored cannot be the object of any statement, so nothing
            // matches; for an expected condition this means failure.
            if (null == value) {
                return Collections.emptyList();
            }
        }
        List<StatementBean> matches = new ArrayList<StatementBean>();
        // A null subject or property is passed on as a null list rather than a one-element list.
        ListStatementPattern pattern = new ListStatementPattern(null, listOf(condition.getSubject()),
            listOf(condition.getProperty()), version);
        for (StatementBean statement : _statements.listStatements(pattern, _partitionId)) {
            // The object's type code is compared as well as its id, since values of different
            // profiles live in different tables whose ids can coincide.
            if (null == value || (value.getId().equals(statement.getObjectId()) && ProfileRegistry
                    .profileFor(condition.getValue().getType()).getTypeCode().equals(statement.getObjectType()))) {
                matches.add(statement);
            }
        }
        return matches;
    }

    private static List<CUri> listOf(CUri uri) {
        return (null == uri) ? null : Collections.singletonList(uri);
    }

    private CUri uri(Integer id) {
        // Loads the w_uri row of the id; its toObject gives the URI's String text.
        return CUri.create((String) _values.load(id, URI_PROFILE).toObject());
    }

    /**
     * An immutable report of one failing statement or missing match; Integer versions widen to
     * long.
     */
    private static final class Context implements FailedTripleAssertionContext {
        private final CUri _subject;
        private final CUri _property;
        private final long _from;
        private final long _to;
        private final String _lastUser;

        Context(CUri subject, CUri property, long from, long to, String lastUser) {
            _subject = subject;
            _property = property;
            _from = from;
            _to = to;
            _lastUser = lastUser;
        }

        public CUri getInvolvedSubject() {
            return _subject;
        }

        public CUri getInvolvedProperty() {
            return _property;
        }

        public long getInvolvedVersionFrom() {
            return _from;
        }

        public long getInvolvedVersionTo() {
            return _to;
        }

        public String getLastUser() {
            return _lastUser;
        }
    }
}
