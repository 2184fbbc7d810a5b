package com.ibm.tyto.query.model;

/**
 * One statement pattern of a triple query. With no version restriction it matches statements of
 * every version.
 */
public class QueryArc {

    private final QueryNode _subject;
    private final QueryNode _predicate;
    private final QueryNode _object;
    private final VersionBound _start = new VersionBound();
    private final VersionBound _end = new VersionBound();

    QueryArc(String subject, String predicate, String object) {
        _subject = new QueryNode(subject);
        _predicate = new QueryNode(predicate);
        _object = new QueryNode(object);
    }

    public QueryNode getSubject() {
        return _subject;
    }

    public QueryNode getPredicate() {
        return _predicate;
    }

    public QueryNode getObject() {
        return _object;
    }

    /** @return the bound on the version the statements start at */
    public VersionBound getStartConstraint() {
        return _start;
    }

    /** @return the bound on the version the statements end at */
    public VersionBound getEndConstraint() {
        return _end;
    }

    /** Matches only statements live at the version: start &lt;= version &lt; end. */
    public void setEffectiveAt(long version) {
        RangeConstraint.LESS_EQUAL.restrict(_start, version);
        RangeConstraint.GREATER_THAN.restrict(_end, version);
    }
}
