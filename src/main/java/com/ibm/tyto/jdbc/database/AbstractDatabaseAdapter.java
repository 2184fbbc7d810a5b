/*
 * Maps beans to table rows using per-class persistence info, looked up by class name in an
 * injected map, and runs the SQL through a JdbcTemplate created by setDataSource. insert walks the
 * mapped properties in order and collects column names, values and JDBC types in parallel lists. A
 * foreign-key property first inserts any contained bean that has no id. A primary key comes from
 * the bean, from a database-generated key, or from the subclass's generatePrimaryKey. Reads build
 * a BeanRowMapper from the same info. Both setBeanInfoMap and setDataSource must be called before
 * the database methods are used.
 */
package com.ibm.tyto.jdbc.database;

import com.ibm.tyto.jdbc.beans.info.BeanPersistenceInfo;
import com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo;
import com.ibm.tyto.jdbc.beans.mapper.BeanHandler;
import com.ibm.tyto.jdbc.beans.mapper.BeanRowMapper;
import com.ibm.tyto.jdbc.query.SQLGenerator;
import com.galvofen.wsf.triples.beans.BaseBean;
import com.galvofen.wsf.triples.database.DatabaseAdapter;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.SqlUpdate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public abstract class AbstractDatabaseAdapter implements DatabaseAdapter {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Keys are fully qualified class names as returned by Class.getName; values are
     * BeanPersistenceInfo objects.
     */
    private Map beanInfoMap;

    public Map getBeanInfoMap() {
        return beanInfoMap;
    }

    public void setBeanInfoMap(Map beanInfoMap) {
        this.beanInfoMap = beanInfoMap;
    }

    public BeanPersistenceInfo getPersistenceInfo(Class persistenceClass){
        // A class with no entry yields null.
        return (BeanPersistenceInfo) beanInfoMap.get(persistenceClass.getName());
    }

    public void insert(BaseBean object) {
        BeanPersistenceInfo beanInfo = getPersistenceInfo(object.getClass());
        List columns = new LinkedList();
        int len = beanInfo.getBeanPropertyMappingInfo().size();

        List values = new ArrayList();
        List types = new LinkedList();
        boolean needsKeyHolder = false;
        // The same index drives values, columns and types, so the three lists stay the same length
        // and order; placeholders and declared parameters are matched by position.
        for (int i = 0; i < len; i++) {
            BeanPropertyColumnInfo propertyInfo = (BeanPropertyColumnInfo) beanInfo.getBeanPropertyMappingInfo().get(i);
            if (propertyInfo.isForeignKey()) {
                //check if this object has a containedObj and if its id is not set
                //insert if yes.
                //If foreign key value is null leave the id empty

                BaseBean containedBean = (BaseBean) getBeanValue(object, propertyInfo.getForeignKeyFieldName());
                // The recursive insert gives the contained bean an id through its own primary-key
                // path before that id is read as the foreign-key value. A contained bean that
                // already has an id is not inserted again.
                if (null != containedBean && null == containedBean.getId()) insert(containedBean);
                Object foreignKey = (null == containedBean) ? null : containedBean.getId();

                values.add(foreignKey);
            } else if (propertyInfo.isPrimaryKey()) {

                Object presetKey = getBeanValue(object, propertyInfo.getFieldName());
                if (presetKey != null) {
                    values.add(presetKey);
                } else if (usesAutoKeys()) {
                    // continue skips adding the column and type, so the key column is left out of
                    // the INSERT and the database fills it. For example, mapping [id, name] with a
                    // null id gives a single-column insert of name.
                    needsKeyHolder = true;
                    continue;
                } else {
                    //if no primary key set then genearte one and set the proerty of the bean
                    int key = generatePrimaryKey(beanInfo.getSequenceName(), beanInfo.getTableName());
                    String primaryKeyName = propertyInfo.getFieldName();
                    // The generated key is written back into the bean so the caller sees its new
                    // id; the Integer from generatePrimaryKey is unboxed to int.
                    setBeanProperty(object, primaryKeyName, key);
                    values.add(new Integer(key));

                }
            } else {
                //non-key and non-foreign key value
                values.add(getBeanValue(object, propertyInfo.getFieldName()));
            }
            columns.add(getColumnName(propertyInfo));
            // The JDBC type comes from the declared Java type of the property; unlisted types map
            // to Types.NULL.
            types.add(new Integer(getSQLType(getObjectPropertyType(object, propertyInfo.getFieldName()))));
        }

        //we have to use the SqlUpdate to invoke insert stmt
        SqlUpdate sqlUpdate = new SqlUpdate();

        //we have to declare the parameters with the matching jdbc type.
        for (Iterator iterator = types.iterator(); iterator.hasNext();) {
            // One SqlParameter is declared per column, in column order.
            sqlUpdate.declareParameter(new SqlParameter(((Integer) iterator.next()).intValue()));
        }

        //generate sql query
        String sqlQuery = SQLGenerator.insert(beanInfo.getTableName(), columns);

        SchemaName schema = new SchemaName();
        // SchemaName reads its system property on construction, so the current schema is picked up
        // on each insert. Every "w_" table reference is qualified with that schema.
        sqlQuery = schema.prepend(sqlQuery);

        sqlUpdate.setJdbcTemplate(getJdbcTemplate());
        sqlUpdate.setSql(sqlQuery);
        if (logger.isDebugEnabled()) {
            logger.debug(sqlQuery + " with values " + values);
         }

        //insert and compile the statement.
        if (!needsKeyHolder) {
            // The template and SQL must be set before compile.
            sqlUpdate.compile();
            sqlUpdate.update(values.toArray());
        } else {
            KeyHolder autogen = new GeneratedKeyHolder();
            // setReturnGeneratedKeys has to be set before compile for the key holder to receive
            // the generated key.
            sqlUpdate.setReturnGeneratedKeys(true);
            sqlUpdate.compile();
            sqlUpdate.update(values.toArray(), autogen);
            // The single generated key becomes the bean's id.
            object.setId(autogen.getKey().intValue());
        }
    }


    /**
     * Returns the column name to use.  By default returns the mapped column
     * name; subclasses may return an unquoted form instead.
     */
    protected String getColumnName(BeanPropertyColumnInfo info) {
        return info.getColumName();
    }


    public List<BaseBean> getObjectList(String sql, Object[] args, Class persistenceClass) {
        if (logger.isDebugEnabled()) {
            logger.debug(sql + " with value " + asList(args));
        }

        //get a RowMapper based on persistence Class
        RowMapper rowMapper = getRowMapper(persistenceClass);
        // Each row is turned into a bean by the BeanRowMapper built from the class's persistence
        // info.
        return getJdbcTemplate().query(sql, args, rowMapper);
    }

    public List<BaseBean> get(Class clazz) {
        String table = getPersistenceInfo(clazz).getTableName();
        // Unlike insert, this table name is not passed through SchemaName.
        String sql = "SELECT * FROM " + table;

        logger.debug(sql);

        return getObjectList(sql, new Object[]{}, clazz);

    }

    public void delete(Class clazz) {
        String table = getPersistenceInfo(clazz).getTableName();

        // With no WHERE clause, this removes every row of the mapped table.
        String sql = "delete from " + table;
        update(sql, new Object[]{});
    }

    public void update(String sql, Object[] values) {
        if (logger.isDebugEnabled()) {
            logger.debug(sql + " with params " + asList(values));
        }
        // values are bound in order to the ? placeholders of sql.
        getJdbcTemplate().update(sql, values);
    }


    private void setBeanProperty(Object bean, String keyName, int key) {
        try {
            BeanHandler.setSimpleProperty(bean, keyName, key);
        } catch (Exception e) {
            // Checked reflection exceptions are wrapped as unchecked ones.
            throw new RuntimeException(e);
        }
    }

    private Class getObjectPropertyType(Object object, String property) {
        try {
            return BeanHandler.getPropertyType(object, property);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected Object getBeanValue(Object object, String beanProperty) {
        Object obj = null;
        try {
            // A null bean yields null rather than an exception.
            if (object != null) obj = BeanHandler.getSimpleProperty(object, beanProperty);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return obj;
    }

    /**
     * Generate a row mapper for a given type of object, or null if the type
     * has no persistence info.
     */
    public RowMapper getRowMapper(Class persistenceClass) {
        if (persistenceClass == null) {
            return null;
        }
        BeanPersistenceInfo beanInfo = getPersistenceInfo(persistenceClass);

        if (null != beanInfo) {
            BeanRowMapper rowMapper = new BeanRowMapper();
            rowMapper.setBeanPersistenceInfo(beanInfo);
            return rowMapper;
        }
        return null;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /**
     * null until setDataSource is called.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Util methods to convert between java type and sql type.
     */
    protected static int getSQLType(Class propertyType) {

        // Classes are compared by identity, and only int is matched among the primitives. For
        // example, double.class falls through to Types.NULL, while Double.class gives DOUBLE.
        if (String.class == propertyType) {
            return Types.VARCHAR;
        } else if (int.class == propertyType) {
            return Types.INTEGER;
        } else if (Integer.class == propertyType) {
            return Types.INTEGER;
        } else if (Double.class == propertyType) {
            return Types.DOUBLE;
        } else if (Boolean.class == propertyType) {
            return Types.BIT;
        } else if (Timestamp.class == propertyType) {
            return Types.TIMESTAMP;
        } else if (Float.class == propertyType) {
            return Types.FLOAT;
        } else if (byte[].class == propertyType) {
            return Types.LONGVARBINARY;
        } else if (Long.class == propertyType) {
            return Types.BIGINT;
        }

        return Types.NULL;
    }

    public void setDataSource(DataSource ds) {
        // Each call builds a new template, replacing the previous one.
        jdbcTemplate = new JdbcTemplate(ds);
    }

    /**
     * When true, insert leaves out a null primary key and reads the database-generated key back
     * into the bean instead of calling generatePrimaryKey.
     */
    protected abstract boolean usesAutoKeys();

    /**
     * Hook for primary key generation from the given sequence.
     */
    protected abstract Integer generatePrimaryKey(String sequenceName, String tableName);

    private List asList(Object[] arr) {
        // A null argument array is logged as null instead of being wrapped.
        if (arr == null) return null;
        return Arrays.asList(arr);
    }


}
