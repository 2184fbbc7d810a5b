package com.ibm.tyto.query.model;

import com.galvofen.wsf.support.types.TypedLexicalValue;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Restricts a query node to one of a set of values.
 */
public class OneOfConstraint {

    private final Set<TypedLexicalValue> _values = new LinkedHashSet<TypedLexicalValue>();

    public OneOfConstraint() {
    }

    /** @param type the XSD datatype URI of every value */
    public OneOfConstraint(String type, String... lexicalForms) {
        for (String lexical : lexicalForms) {
            addValue(type, lexical);
        }
    }

    public void addValue(String type, String lexicalForm) {
        _values.add(TypedLexicalValue.create(lexicalForm, type));
    }

    public Set<TypedLexicalValue> getValues() {
        return _values;
    }
}
