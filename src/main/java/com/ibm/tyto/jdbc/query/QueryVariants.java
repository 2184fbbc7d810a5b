package com.ibm.tyto.jdbc.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A piece of SQL with the values of its placeholders, in order.
 */
public class QueryVariants {

    private final String _sql;
    private final List<Object> _params;

    public QueryVariants(String sql, List params) {
        _sql = sql;
        _params = new ArrayList<Object>(params);
    }

    public String getSqlQuery() {
        return _sql;
    }

    public void addParam(Object param) {
        _params.add(param);
    }

    /** Adds a value for a placeholder that comes before this SQL. */
    public void addFrontParam(Object param) {
        _params.add(0, param);
    }

    public Object[] getParams() {
        return _params.toArray();
    }
}
