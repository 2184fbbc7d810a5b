/*
 * Takes each primary key from a DB2 sequence through its nextval expression, selected from the
 * one-row sysibm.sysdummy1 table; database-generated keys are never used.
 */
package com.ibm.tyto.jdbc.database;

public class DB2Adapter extends AbstractDatabaseAdapter {

    protected boolean usesAutoKeys() {
        return false;
    }

    protected Integer generatePrimaryKey(String sequenceName,String tableName) {
        String sql = "SELECT nextval for " + sequenceName + " FROM sysibm.sysdummy1";
        return getJdbcTemplate().queryForInt(sql, new Object[0]);
    }
}
