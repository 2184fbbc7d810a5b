package com.ibm.tyto.jdbc.util;

import com.ibm.tyto.jdbc.database.AbstractDatabaseAdapter;
import com.galvofen.wsf.triples.beans.BaseBean;
import com.galvofen.wsf.triples.database.DatabaseAdapter;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Utility class for persisting objects into the triple store dynamically. 
 * <br>
 */
public class ObjectPersistenceStore {
    
    private DatabaseAdapter database;
    
    public ObjectPersistenceStore() {
        super();
    }
    
    /**
     * Get the database adapter.
     * @return The database adapter
     */
    public DatabaseAdapter getDatabase() {
        return database;
    }
    
    public JdbcTemplate getTemplate() {
        // Works only when the adapter set through setDatabase is an AbstractDatabaseAdapter. Any
        // other adapter throws ClassCastException, and an unset adapter throws
        // NullPointerException.
        return ((AbstractDatabaseAdapter) database).getJdbcTemplate();
    }
    
    /**
     * Set the database adapter.
     * @param database The database adapter
     */
    public void setDatabase(DatabaseAdapter database) {
        this.database = database;
    }
    
    /**
     * Insert an object to the triple store.
     * @param object object to persist to database.
     */
    public void insertObject(BaseBean object) {
        // setDatabase must be called before any insert or update.
        this.database.insert(object);
    }

    public void updateObject(String sql, Object[] values) {
        this.database.update(sql, values);
    }
    
}
