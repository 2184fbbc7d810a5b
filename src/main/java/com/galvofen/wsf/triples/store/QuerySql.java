/*
 * Translates one triple query into a single SELECT DISTINCT over w_statement for a partition, and
 * collects the bind parameters in the same order as the placeholders they fill. The constructor
 * walks the arcs once. Each arc gets an alias, a partition condition, conditions for its three
 * nodes and conditions for its version bounds. A symbol seen again is tied to the columns where it
 * first appeared. Exact values are looked up in the value store, so the SQL compares ids rather
 * than text. The result symbols then select the id and type expressions of their first places.
 */
package com.galvofen.wsf.triples.store;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.IValueDao;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.QueryNode;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.model.VersionBound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SQL of one triple query over w_statement, one alias per arc. Each result symbol gives two
 * columns: the value's id and its type code. A constant value the store has never seen makes the
 * query empty.
 */
final class QuerySql {

    private static final Integer URI_CODE = ProfileRegistry.profileFor(TypedLexicalValue.XSD_ANY_URI).getTypeCode();

    private final IValueDao _values;
    private final StringBuilder _where = new StringBuilder();
    private final List<Object> _params = new ArrayList<Object>();
    /** For each symbol, the id and type expressions of its first place. */
    private final Map<String, String[]> _places = new HashMap<String, String[]>();
    /**
     * Set when every exact value of some node is unknown to the store; the SQL is still built, but
     * TripleStoreImpl skips running it.
     */
    private boolean _empty;
    private final String _sql;

    QuerySql(TripleQuery query, Integer partitionId, IValueDao values) {
        _values = values;
        StringBuilder from = new StringBuilder();
        List<QueryArc> arcs = query.getArcs();
        for (int i = 0; i < arcs.size(); i++) {
            QueryArc arc = arcs.get(i);
            String a = "a" + i;
            // Aliases are listed as a cross join; the conditions added by node() for repeated
            // symbols do the actual joining.
            from.append(i == 0 ? "" : ", ").append("w_statement ").append(a);
            condition(a + ".partition_id = ?", partitionId);
            node(arc.getSubject(), a + ".subj_id", "1");
            node(arc.getPredicate(), a + ".pred_id", "1");
            // Only the object place has a type column, so subject and predicate pass the literal 1
            // as their type expression, and a repeated symbol can still compare two type
            // expressions.
            node(arc.getObject(), a + ".obj_id", a + ".obj_typ_cd");
            bound(a + ".version_from", arc.getStartConstraint());
            bound(a + ".version_to", arc.getEndConstraint());
        }
        StringBuilder select = new StringBuilder();
        for (String symbol : query.getResults()) {
            String[] place = _places.get(symbol);
            // Each result symbol must occur in some arc because its columns come from there; for
            // example, selecting ?x when no arc uses ?x fails here.
            if (null == place) {
                throw new IllegalArgumentException("No arc has the result symbol " + symbol);
            }
            select.append(select.length() == 0 ? "" : ", ").append(place[0]).append(", ").append(place[1]);
        }
        _sql = "SELECT DISTINCT " + select + " FROM " + from + " WHERE " + _where;
    }

    /** @return whether the query can have no rows, since a constant of it is not stored */
    boolean isEmpty() {
        return _empty;
    }

    String getSql() {
        return _sql;
    }

    Object[] getParams() {
        return _params.toArray();
    }

    /**
     * Conditions are only ever appended, and their params are added in the same step, which keeps
     * each parameter aligned with its placeholder.
     */
    private void condition(String sql, Object... params) {
        _where.append(_where.length() == 0 ? "" : " AND ").append(sql);
        for (Object param : params) {
            _params.add(param);
        }
    }

    private void node(QueryNode node, String id, String type) {
        String[] first = _places.get(node.getSymbol());
        if (null == first) {
            _places.put(node.getSymbol(), new String[] { id, type });
        } else {
            // A repeated symbol must match its first place in both id and type. For example, ?x as
            // the subject of a0 and the object of a1 gives a1.obj_id = a0.subj_id AND
            // a1.obj_typ_cd = 1.
            condition(id + " = " + first[0] + " AND " + type + " = " + first[1]);
        }
        Set<TypedLexicalValue> values = node.getValues();
        if (null == values) {
            return;
        }
        StringBuilder oneOf = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (TypedLexicalValue value : values) {
            ValueTypeProfile profile = ProfileRegistry.profileFor(value.getType());
            // Values are loaded without being stored, so a query never adds values; a value that
            // was never stored cannot match and is left out of the choice.
            ObjectBean stored = _values.load(value, profile);
            // A constant in a subject or predicate place is kept only if its profile has the URI
            // type code, because those places have no type column to compare.
            if (null != stored && (!"1".equals(type) || URI_CODE.equals(profile.getTypeCode()))) {
                oneOf.append(oneOf.length() == 0 ? "(" : " OR ").append("(" + id + " = ? AND " + type + " = ?)");
                params.add(stored.getId());
                params.add(profile.getTypeCode());
            }
        }
        // When no value survives, no row can match, so the query is marked empty instead of
        // getting an empty OR.
        if (params.isEmpty()) {
            _empty = true;
        } else {
            condition(oneOf.append(")").toString(), params.toArray());
        }
    }

    /**
     * Adds one condition per operator, pairing operators and values by their index.
     */
    private void bound(String column, VersionBound bound) {
        for (int i = 0; i < bound.getOperators().size(); i++) {
            condition(column + " " + bound.getOperators().get(i) + " ?", bound.getValues().get(i));
        }
    }
}
