package com.ibm.tyto.jdbc.database;

import com.galvofen.wsf.triples.database.DatabaseAdapter;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Chooses the database adapter for a data source.
 */
public interface DatabaseFactory {

    DatabaseAdapter getDatabase(JdbcTemplate template);
}
