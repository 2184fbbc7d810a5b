/*
 * Relies on database auto-numbering: because usesAutoKeys is true, insert omits null primary keys
 * and reads the generated key back. generatePrimaryKey only throws. INSERT column names are
 * unquoted.
 */
package com.ibm.tyto.jdbc.database;

import com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo;

public class MySQLAdapter extends AbstractDatabaseAdapter {
    protected boolean usesAutoKeys() {
        return true;
    }

    protected Integer generatePrimaryKey(String sequenceName, String tableName) {
        throw new RuntimeException("MySQL has support for auto-numbering" +
                "Fabric should not be generating primary keys");
    }


    @Override
    protected String getColumnName(BeanPropertyColumnInfo info) {
        return info.getUnquotedColumnName();
    }
}
