package com.ibm.tyto.query.result;

/**
 * Wraps a TripleResultSet. Column indexes in this API are 0-based. Cursor and size calls pass
 * straight through unchanged.
 */
public abstract class ModelQueryResult {
    TripleResultSet _tripleResults;
    
    public ModelQueryResult(TripleResultSet tripleResults) {
        _tripleResults = tripleResults;
    }
    
    /**
     * Constructs an object of the given type from the row in the result set.
     */
    public abstract Object asThing(int row, Class type);
    
    /**
     * Returns the underlying TripleResultSet.
     */
    public TripleResultSet asTripleResults() {
        return _tripleResults;
    }
    
    /**
     * Row positioning is delegated as is. Only column indexes are shifted by one, in getLexical
     * and getAs.
     */
    public void beforeFirst() {
        _tripleResults.beforeFirst();
    }
    
    public boolean next() {
        return _tripleResults.next();
    }

    public int size() {
        return _tripleResults.size();
    }
    
    public int columnCount() {
        return _tripleResults.columnCount();
    }

    public String getLexical(int columnIndex) {
        // the underlying results index from 1, so we stay 0-relative in our API and increment here.
        return _tripleResults.getLexical(columnIndex + 1);
    }

    public Object getAs(int columnIndex, Class javaType) {
        // the underlying results index from 1, so we stay 0-relative in our API and increment here.
        return _tripleResults.getAs(columnIndex + 1, javaType);
    }
}
