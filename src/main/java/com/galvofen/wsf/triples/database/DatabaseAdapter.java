package com.galvofen.wsf.triples.database;

import com.galvofen.wsf.triples.beans.BaseBean;

import javax.sql.DataSource;

/**
 * Writes beans to one kind of database.
 */
public interface DatabaseAdapter {

    void setDataSource(DataSource dataSource);

    /** Inserts the bean, giving it an id when it has none. */
    void insert(BaseBean object);

    void update(String sql, Object[] values);
}
