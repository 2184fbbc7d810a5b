/*
 * Takes each key from an Informix sequence's nextval, selected against the systables row with
 * tabid 1 so exactly one row is returned; INSERT column names are unquoted.
 */
package com.ibm.tyto.jdbc.database;

import com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo;

public class InformixAdapter extends AbstractDatabaseAdapter {

    protected boolean usesAutoKeys() {
        return false;
    }

    protected Integer generatePrimaryKey(String sequenceName, String tableName) {
        String sql = "SELECT " + sequenceName + ".nextval FROM systables WHERE tabid=1";
        return getJdbcTemplate().queryForInt(sql, new Object[0]);
    }


    @Override
    protected String getColumnName(BeanPropertyColumnInfo info) {
        return info.getUnquotedColumnName();
    }
}
