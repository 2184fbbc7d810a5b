package com.ibm.tyto.query.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Range restrictions on the start or end version of the statements an arc matches.
 */
public class VersionBound {

    private final List<String> _operators = new ArrayList<String>();
    private final List<Long> _values = new ArrayList<Long>();

    void add(String operator, long value) {
        _operators.add(operator);
        _values.add(value);
    }

    /** @return the SQL comparison operators, in the order added */
    public List<String> getOperators() {
        return _operators;
    }

    public List<Long> getValues() {
        return _values;
    }
}
