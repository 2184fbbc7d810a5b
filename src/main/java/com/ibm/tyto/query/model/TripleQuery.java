package com.ibm.tyto.query.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A join of arcs, whose results are the distinct rows of the result symbols. Queries united with
 * union() add their rows.
 */
public class TripleQuery {

    private final List<QueryArc> _arcs = new ArrayList<QueryArc>();
    private final List<String> _results = new ArrayList<String>();
    private final List<TripleQuery> _unions = new ArrayList<TripleQuery>();

    public QueryArc arc(String subject, String predicate, String object) {
        QueryArc arc = new QueryArc(subject, predicate, object);
        _arcs.add(arc);
        return arc;
    }

    public void addResult(QueryNode node) {
        addResult(node.getSymbol());
    }

    public void addResult(String symbol) {
        _results.add(symbol);
    }

    /** Adds the rows of another query of the same width; returns this query. */
    public TripleQuery union(TripleQuery other) {
        _unions.add(other);
        return this;
    }

    public List<QueryArc> getArcs() {
        return _arcs;
    }

    public List<String> getResults() {
        return _results;
    }

    public List<TripleQuery> getUnions() {
        return _unions;
    }
}
