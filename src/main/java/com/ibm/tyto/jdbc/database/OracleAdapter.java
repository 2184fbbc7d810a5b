/*
 * Draws each primary key from an Oracle sequence's nextval, selected from the one-row dual table;
 * insert never asks for generated keys.
 */
package com.ibm.tyto.jdbc.database;

public class OracleAdapter extends AbstractDatabaseAdapter {
    protected boolean usesAutoKeys() {
        return false;
    }

    protected Integer generatePrimaryKey(String sequenceName,String tableName) {
        String sql = "SELECT " + sequenceName + ".nextval s FROM dual";
        return getJdbcTemplate().queryForInt(sql, new Object[0]);
    }
}
