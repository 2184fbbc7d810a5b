package com.ibm.tyto.jdbc.beans.info;

/**
 * Maps one bean property to one column. A foreign key column holds the id of a contained bean:
 * the field name is then the bean's id property and the foreign key field name the contained
 * bean's property.
 */
public class BeanPropertyColumnInfo {

    private final String _fieldName;
    private final String _columnName;
    private final boolean _primaryKey;
    private final String _foreignKeyFieldName;

    private BeanPropertyColumnInfo(String fieldName, String columnName, boolean primaryKey,
                                   String foreignKeyFieldName) {
        _fieldName = fieldName;
        _columnName = columnName;
        _primaryKey = primaryKey;
        _foreignKeyFieldName = foreignKeyFieldName;
    }

    public static BeanPropertyColumnInfo column(String fieldName, String columnName) {
        return new BeanPropertyColumnInfo(fieldName, columnName, false, null);
    }

    public static BeanPropertyColumnInfo primaryKey(String fieldName, String columnName) {
        return new BeanPropertyColumnInfo(fieldName, columnName, true, null);
    }

    public static BeanPropertyColumnInfo foreignKey(String fieldName, String columnName, String foreignKeyFieldName) {
        return new BeanPropertyColumnInfo(fieldName, columnName, false, foreignKeyFieldName);
    }

    public String getFieldName() {
        return _fieldName;
    }

    /** @return the column name as mapped, which may be quoted */
    public String getColumName() {
        return _columnName;
    }

    public String getUnquotedColumnName() {
        return _columnName.replace("\"", "");
    }

    public boolean isPrimaryKey() {
        return _primaryKey;
    }

    public boolean isForeignKey() {
        return null != _foreignKeyFieldName;
    }

    public String getForeignKeyFieldName() {
        return _foreignKeyFieldName;
    }
}
