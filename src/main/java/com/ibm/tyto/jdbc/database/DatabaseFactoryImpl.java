/*
 * Builds the adapter for a JdbcTemplate's database. The database type is detected from the
 * template and mapped to an adapter subclass. The new adapter is then given the template's
 * DataSource, from which it builds its own JdbcTemplate. The bean info map is not set here.
 */
package com.ibm.tyto.jdbc.database;

import com.galvofen.wsf.support.spring.dbversion.DatabaseTypeEnum;
import com.galvofen.wsf.support.spring.dbversion.DbUtils;
import com.galvofen.wsf.triples.database.DatabaseAdapter;

import org.springframework.jdbc.core.JdbcTemplate;

public class DatabaseFactoryImpl implements DatabaseFactory {

	public DatabaseAdapter getDatabase(JdbcTemplate template) {
		DatabaseAdapter adapter = selectAdapter(template);
		adapter.setDataSource(template.getDataSource());
        return adapter;
	}
	
    private DatabaseAdapter selectAdapter(JdbcTemplate template){
        //get a connection and figure out what database we are using
        DatabaseTypeEnum dbType = DbUtils.detectDatabaseType(template);
        switch(dbType){
            case DERBY:
                return new DerbyAdapter();
            case ORACLE:
                return new OracleAdapter();
            // All three DB2 variants share the same adapter.
            case DB2:
            case DB2_390:
            case DB2_AS400:
                return new DB2Adapter();
            case MS_SQL_2005:
                return new SqlServerAdapter();
            case MYSQL:
                return new MySQLAdapter();
            case INFORMIX:
                return new InformixAdapter();
            default:
                // Any detected type without a case here is rejected.
                throw new IllegalArgumentException("Database type " + dbType +" not supported.");
        }
    }
}
