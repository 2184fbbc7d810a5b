package com.ibm.tyto.jdbc.dao;

import com.ibm.tyto.jdbc.beans.info.BeanPersistenceInfo;
import com.ibm.tyto.jdbc.beans.mapper.BeanRowMapper;
import com.ibm.tyto.jdbc.database.AbstractDatabaseAdapter;
import com.ibm.tyto.jdbc.database.SchemaName;
import com.ibm.tyto.jdbc.util.ObjectPersistenceStore;
import com.galvofen.wsf.triples.beans.BaseBean;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Base class for data access objects.  Provides functionality for looking up
 * beans, and for accessing persistence information about beans.
 *
 */
public abstract class BaseDAO extends JdbcDaoSupport {
	protected final Log logger = LogFactory.getLog(getClass());
	private ObjectPersistenceStore persistenceStore;

	/**
	 * Return an object persistence store that will be very used for creating
	 * bean instances.
	 * @return the object persistence store to use
	 */
	public ObjectPersistenceStore getPersistenceStore() {
		return persistenceStore;
	}

	/**
	 * Set the object persistence store that will be very used for creating
	 * bean instances.
	 * @param factory the object persistence store to use
	 */
	public void setPersistenceStore(ObjectPersistenceStore factory) {
		this.persistenceStore = factory;
	}

	/**
	 * Get persistence information about the given class
	 * @param peristenceClass the class about which persistence information is
	 * needed
	 * @return the persistence information of the given class
	 */
	protected BeanPersistenceInfo getPersistenceInfo(Class peristenceClass) {
		// This cast throws ClassCastException unless the store's database is an
		// AbstractDatabaseAdapter.
		return ((AbstractDatabaseAdapter)getPersistenceStore().getDatabase()).getPersistenceInfo(peristenceClass);
	}

	/**
	 * Run the given query and return a list
	 * @param sql the query string
	 * @param params the query parameters
	 * @return list of returned objects
	 */
	protected List<? extends BaseBean> queryForList(String sql, Object[] params) {
		return queryForList(sql,params,getRowMapper());
	}

	/**
	 * Run the given query and return a list
	 * @param sql the query string
	 * @param params the query parameters
	 * @param mapper the row mapper
	 * @return list of returned objects
	 */
	protected List<? extends BaseBean> queryForList(String sql, Object[] params, RowMapper mapper) {
		return getJdbcTemplate().query(sql, params, mapper);
	}

	/**
	 * Run the given query. If a single row in result set is returned return this object
	 *  if no row is returned return null
	 * @param sql the query string
	 * @param params the query parameters
	 * @return null or the object of the first row
	 */
	protected BaseBean loadOneOrNone(String sql, Object[] params) {
		return loadOneOrNone(sql, params, getRowMapper());
	}

	/**
	 * Run the given query. If a single row in result set is returned return this object
	 *  if no row is returned return null
	 * @param sql the query string
	 * @param params the query parameters
	 * @param mapper the row mapper
	 * @return null or the object of the first row
	 */
	protected BaseBean loadOneOrNone(String sql, Object[] params, RowMapper mapper) {
		List<? extends BaseBean> rows = queryForList(sql, params, mapper);
		if (!rows.isEmpty()) {
			// This assert runs only when assertions are enabled. Otherwise a query that matches
			// several rows quietly returns the first one.
			assert (rows.size() == 1);
			return rows.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Return the row mapper to be used by this DAO.  the row mapper will be
	 * used by <code>queryForList</code> and <code>loadOneOrNone</code>.
	 * @return the row mapper to use for this DAO
	 */
	protected abstract RowMapper getRowMapper();

	/**
	 * Given a class, create a row mapper for it from its persistence information.
	 * @param clazz the class
	 * @return a row mapper for the given class
	 */
	protected RowMapper constructRowMapper(Class clazz) {
		// A new mapper is built on every call, and each build looks up the persistence info again.
		BeanRowMapper rowMapper = new BeanRowMapper();
		BeanPersistenceInfo persistanceInfo = getPersistenceInfo(clazz);
		rowMapper.setBeanPersistenceInfo(persistanceInfo);
		return rowMapper;
	}

	protected List asList(Object... arr) {
		// An explicit null array passed as the varargs argument gives null rather than an empty
		// list. The returned list is fixed-size.
		if (arr == null) {
			return null;
		}
		return Arrays.asList(arr);
	}

	/**
	 * Create a jdbcTemplate that can access a schema using the given data source
	 * @param dataSource
	 * @return jdbc template
	 */
	protected JdbcTemplate createJdbcTemplate(DataSource dataSource) {

		// Each of these overloads prefixes the SQL with the schema name before delegating. Only
		// these four overloads are overridden.
		return new JdbcTemplate(dataSource) {
			final SchemaName schemaName = new SchemaName(); 
			@Override
			public List query(String sql, Object[] params, RowMapper rowMapper)throws DataAccessException {
				return super.query(schemaName.prepend(sql), params, rowMapper);
			}

			@Override
			public int update(String sql, Object[] args) {
				return super.update(schemaName.prepend(sql), args);
			}

			@Override
			public int update(String sql) {
				// This routes through this.update(sql, args) so the schema prefix is added exactly
				// once. Calling super.update(sql) would skip the prefix, and prefixing here as
				// well would add it twice.
				return this.update(sql, new Object[]{});
			}

			@Override
			public int queryForInt(String sql, Object[] args) {
				return super.queryForInt(schemaName.prepend(sql), args);
			}
		};
	}
}
