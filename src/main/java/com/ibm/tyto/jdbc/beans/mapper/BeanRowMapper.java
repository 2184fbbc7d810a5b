/*
 * Turns each result row into a new instance of the persistence class, made with its no-argument
 * constructor, and fills every mapped property through BeanHandler from the column with the same
 * unquoted name. setBeanPersistenceInfo must be called before mapRow.
 */
package com.ibm.tyto.jdbc.beans.mapper;

import com.ibm.tyto.jdbc.beans.info.BeanPersistenceInfo;
import com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Makes a bean of the persistence class from each row, one property per mapped column.
 */
public class BeanRowMapper implements RowMapper {

    private BeanPersistenceInfo _info;

    public void setBeanPersistenceInfo(BeanPersistenceInfo info) {
        _info = info;
    }

    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
        try {
            Object bean = _info.getPersistenceClass().getDeclaredConstructor().newInstance();
            for (Object o : _info.getBeanPropertyMappingInfo()) {
                BeanPropertyColumnInfo column = (BeanPropertyColumnInfo) o;
                // The mapping may hold quoted identifiers, so the column is read by its unquoted
                // name; a null value is skipped and the property keeps its default.
                Object value = rs.getObject(column.getUnquotedColumnName());
                if (null != value) {
                    BeanHandler.setSimpleProperty(bean, column.getFieldName(), value);
                }
            }
            return bean;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot map a row to " + _info.getPersistenceClass(), e);
        }
    }
}
