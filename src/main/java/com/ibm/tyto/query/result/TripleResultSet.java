/*
 * Holds the rows of a triple query as a list, copied from the given set in its iteration order.
 * They are read either row by row through a cursor or a whole column at once. Every value converts
 * through one shared helper to a String, CUri, URI or the raw TypedLexicalValue. Cursor reads need
 * next() to have returned true first.
 */
package com.ibm.tyto.query.result;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The distinct rows of a triple query, read with a cursor or a column at a time. Columns count
 * from 1.
 */
public class TripleResultSet {

    private final List<List<TypedLexicalValue>> _rows;
    /**
     * Starts before the first row; getLexical and getAs read the row at this index, so at -1 or
     * past the end the list lookup throws.
     */
    private int _cursor = -1;

    public TripleResultSet(Set<List<TypedLexicalValue>> rows) {
        _rows = new ArrayList<List<TypedLexicalValue>>(rows);
    }

    public int size() {
        return _rows.size();
    }

    public boolean next() {
        // Advances before testing, so with two rows the calls return true, true, false and leave
        // the cursor at 2.
        return ++_cursor < _rows.size();
    }

    void beforeFirst() {
        _cursor = -1;
    }

    int columnCount() {
        // Takes the width of the first row, and gives 0 when there are no rows.
        return _rows.isEmpty() ? 0 : _rows.get(0).size();
    }

    String getLexical(int column) {
        return _rows.get(_cursor).get(column - 1).getLexicalForm();
    }

    /**
     * @param type String (the lexical form), CUri, URI or TypedLexicalValue
     */
    public <T> T getAs(int column, Class<T> type) {
        return as(_rows.get(_cursor).get(column - 1), type);
    }

    public <T> List<T> listAs(int column, Class<T> type) {
        List<T> values = new ArrayList<T>(_rows.size());
        for (List<TypedLexicalValue> row : _rows) {
            // Reads every row whatever the cursor, keeping row order and duplicate values.
            values.add(as(row.get(column - 1), type));
        }
        return values;
    }

    public Set<String> lexicalSet(int column) {
        // Keeps first-seen order, while equal lexical forms from different rows collapse to one
        // entry.
        Set<String> values = new LinkedHashSet<String>();
        for (List<TypedLexicalValue> row : _rows) {
            values.add(row.get(column - 1).getLexicalForm());
        }
        return values;
    }

    private static <T> T as(TypedLexicalValue value, Class<T> type) {
        if (type == TypedLexicalValue.class) {
            return type.cast(value);
        } else if (type == String.class) {
            return type.cast(value.getLexicalForm());
        } else if (type == CUri.class) {
            return type.cast(CUri.create(value.getLexicalForm()));
        } else if (type == URI.class) {
            return type.cast(URI.create(value.getLexicalForm()));
        }
        // The checks compare classes by identity, so a subclass or any other target class ends
        // here.
        throw new IllegalArgumentException("Cannot give " + value + " as " + type.getName());
    }

    /** One line per row, with URIs abbreviated by namespace. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (List<TypedLexicalValue> row : _rows) {
            for (TypedLexicalValue value : row) {
                if (TypedLexicalValue.XSD_ANY_URI.equals(value.getType())) {
                    CUri uri = CUri.create(value.getLexicalForm());
                    out.append(CUriAbbreviator.abbreviateNamespace(uri)).append(':').append(uri.getFragment());
                } else {
                    out.append(value);
                }
                out.append(' ');
            }
            out.append('\n');
        }
        return out.toString();
    }
}
