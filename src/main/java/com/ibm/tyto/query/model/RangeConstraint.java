package com.ibm.tyto.query.model;

/**
 * A comparison that restricts a version bound.
 */
public enum RangeConstraint {
    GREATER_THAN(">"),
    GREATER_EQUAL(">="),
    LESS_EQUAL("<=");

    private final String _operator;

    private RangeConstraint(String operator) {
        _operator = operator;
    }

    /** Restricts the bound's version to compare so with the value. */
    public void restrict(VersionBound bound, long value) {
        bound.add(_operator, value);
    }
}
