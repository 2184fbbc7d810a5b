package com.ibm.tyto.query.model;

import com.galvofen.wsf.support.types.TypedLexicalValue;

import java.util.Set;

/**
 * The subject, predicate or object of a query arc. Its symbol names a variable: nodes with the
 * same symbol stand for the same value.
 */
public class QueryNode {

    private final String _symbol;
    private OneOfConstraint _constraint;

    QueryNode(String symbol) {
        _symbol = symbol;
    }

    public String getSymbol() {
        return _symbol;
    }

    /** Restricts the node to one value, of the given XSD datatype. */
    public void setExact(String type, Object value) {
        _constraint = new OneOfConstraint(type, value.toString());
    }

    public void setConstraint(OneOfConstraint constraint) {
        _constraint = constraint;
    }

    /** @return the values the node is restricted to, or null for any value */
    public Set<TypedLexicalValue> getValues() {
        return (null == _constraint) ? null : _constraint.getValues();
    }
}
