package com.ibm.tyto.jdbc.beans.info;

import java.util.List;

/**
 * Information objects that describe where and how beans are to be persisted
 * into the database.  This information is used during both update and retrieval
 * to generate queries and to map database resultsets to java objects. 
 */
public class BeanPersistenceInfo {
	private Class persistenceClass;
	private String tableName;
	private String sequenceName;
	/**
	 * The list is stored and returned as the same reference, so changes made through either the
	 * setter's argument or the getter's result are seen by every user of this info object.
	 */
	private List beanPropertyMappingInfo;

	public Class getPersistenceClass() {
		return persistenceClass;
	}

	public void setPersistenceClass(Class persistenceClass) {
		this.persistenceClass = persistenceClass;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List getBeanPropertyMappingInfo() {
		return beanPropertyMappingInfo;
	}

	public void setBeanPropertyMappingInfo(List beanPropertyMappingInfo) {
		this.beanPropertyMappingInfo = beanPropertyMappingInfo;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	public void setSequenceName(String sequenceName) {
		this.sequenceName = sequenceName;
	}

}
