/*
 * Relies on database-generated identity keys, so insert omits null primary keys and never reaches
 * generatePrimaryKey, which only throws. INSERT column names are unquoted.
 */
package com.ibm.tyto.jdbc.database;

import com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo;

public class SqlServerAdapter extends AbstractDatabaseAdapter {

    protected boolean usesAutoKeys() {
        return true;
    }

    protected Integer generatePrimaryKey(String sequenceName, String tableName) {
        throw new RuntimeException("Unpossible");
    }

    /**
     * Uses the unquoted column name in lower case.
     */
    @Override
    protected String getColumnName(BeanPropertyColumnInfo info) {
        return info.getUnquotedColumnName().toLowerCase();
    }
}
