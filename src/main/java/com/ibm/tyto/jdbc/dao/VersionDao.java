/*
 * Reads and writes version records per partition in the w_version table, numbering each new record
 * one past the highest stored id of its partition. Version 0 is never stored: a synthetic starter
 * record stands for the empty catalog and is returned whenever no stored record fits. List queries
 * pass through the overriding queryForList and single-row lookups call loadSchemaNamespace
 * directly, so returned records carry their schema namespace bean from the namespace DAO, which
 * must be set first. Schema-change searches find the nearest record at or before, or at or after,
 * a base version that has a schema namespace, optionally one matching a given namespace URI.
 */
package com.ibm.tyto.jdbc.dao;

import com.ibm.tyto.jdbc.query.QueryVariants;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.galvofen.wsf.triples.dao.DaoUtils;
import com.galvofen.wsf.triples.dao.INamespaceDao;
import com.galvofen.wsf.triples.dao.IVersionDao;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

public final class VersionDao extends BaseDAO implements IVersionDao
{

    private static final Object[] NO_PARAMS = new Object[0];

    private INamespaceDao _namespaceDao;

    /**
     * The id is derived from the current maximum, e.g. a partition whose highest id is 7 gets 8;
     * an empty partition reports 0, so its first record gets 1.
     */
    public VersionRecordBean writeVersionRecord(VersionRecordBean newVersion, Integer partitionId)
    {
        newVersion.markChangeTimeIfNeeded();
        newVersion.setId(getCurrentVersionNumber(partitionId).intValue() + 1);
        newVersion.setPartitionId(partitionId);
        getPersistenceStore().insertObject(newVersion);
        return newVersion;
    }

    /**
     * Fetches the record whose id is the partition maximum; when no stored row has that id, as in
     * an empty partition where the maximum reports 0, the starter record is returned.
     */
    public VersionRecordBean getCurrentVersion(Integer partitionId)
    {
        Integer currentVersion = getCurrentVersionNumber(partitionId);
        String sql = "SELECT * FROM w_version " +
        		"        WHERE id = ? and partition_id = ?";
        List<VersionRecordBean> l = queryForList(sql, new Object[] { currentVersion, partitionId });
        if(!l.isEmpty())
        {
            // Id and partition together pick at most one row, so only the first element is used.
            assert (l.size() == 1);
            return l.get(0);
        }
        return createStarterVersionRecord(partitionId);
    }

    /**
     * Overrides the base list query so every record it returns has its schema namespace loaded;
     * the unchecked cast relies on getRowMapper building VersionRecordBean rows.
     */
    @SuppressWarnings("unchecked")
    protected List<VersionRecordBean> queryForList(String sql,Object[] params)
    {
        List<VersionRecordBean> l = (List<VersionRecordBean>) super.queryForList(sql, params);
        for(VersionRecordBean vrb : l)
        {
            loadSchemaNamespace(vrb);
        }        
        return l;
    }
    
    private void loadSchemaNamespace(VersionRecordBean vrb)
    {
        // Tolerates a missing record and records without a schema namespace id, leaving schemaNs
        // unset for them.
        if(null == vrb || null == vrb.getSchemaNamespaceId()) return;
        Integer id = vrb.getSchemaNamespaceId();
        NamespaceBean nb = _namespaceDao.loadNamespace(id);
        vrb.setSchemaNs(nb);
    }

    /**
     * Spring's queryForInt returns 0 when max(id) is null, so a partition with no records reports
     * 0, matching the starter record's id.
     */
    public Integer getCurrentVersionNumber(Integer partitionId)
    {
        String sql = "SELECT max(id) from w_version where partition_id = ?";
        return getJdbcTemplate().queryForInt(sql, new Object[] { partitionId });
    }

    protected RowMapper getRowMapper()
    {
        return super.constructRowMapper(VersionRecordBean.class);
    }

    public VersionRecordBean getVersionRecord(Integer forVersion, Integer partitionId)
    {
        // Version 0 is answered with the starter record without a query; any other version must
        // exist, otherwise ensureNotNull rejects the missing record.
        assert(forVersion.intValue() >= 0);
        if(0 == forVersion.intValue())
        {
            return createStarterVersionRecord(partitionId);
        }
        VersionRecordBean record = doGetVersionRecord(forVersion, partitionId);
        DaoUtils.ensureNotNull(record);
        return record;
    }

    private VersionRecordBean doGetVersionRecord(Integer forVersion, Integer partitionId)
    {
        String sql = "SELECT * FROM w_version WHERE id = ? and partition_id = ?";
        Object[] params = new Object[] { forVersion, partitionId };
        VersionRecordBean vrb = (VersionRecordBean) loadOneOrNone(sql, params);
        loadSchemaNamespace(vrb);
        return vrb;
    }

    /**
     * Inclusive range in ascending id order; when fromVersion is 0 the starter record is put
     * first, even with schemaOnly set, because stored ids start at 1, e.g. 0 to 3 gives starter,
     * 1, 2, 3.
     */
    public List<VersionRecordBean> getVersionRecords(Integer fromVersion,
                                                     Integer toVersion,
                                                     boolean schemaOnly,
                                                     Integer partitionId)
    {
        List<VersionRecordBean> records = new ArrayList<VersionRecordBean>();
        if(0 == fromVersion.intValue())
        {
            records.add(createStarterVersionRecord(partitionId));
        }
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("SELECT * FROM w_version WHERE id >= ? AND id <= ? and partition_id = ?");
        Object[] params = new Object[] { fromVersion, toVersion, partitionId };
        if(schemaOnly)
        {
            // With a null namespace the added clause has no placeholders, so the three bound
            // parameters still match the query.
            strBuf.append(restrictVersionCriteriaToNamespacedSchema(null).getSqlQuery());
        }
        strBuf.append(" ORDER BY id ASC");
        records.addAll(queryForList(strBuf.toString(), params));
        return records;
    }

    /**
     * Matches on cl_gid; returns null when no record carries that submission id.
     */
    public VersionRecordBean findVersionForSubmission(String submissionId, Integer partitionId)
    {
        String sql = "SELECT * FROM w_version WHERE cl_gid = ? and partition_id = ?";
        Object[] params = new Object[] { submissionId, partitionId };
        VersionRecordBean vrb = (VersionRecordBean) loadOneOrNone(sql, params);
        loadSchemaNamespace(vrb);
        return vrb;
    }

    /**
     * Matches on cl_lid; returns null when no record carries that change list id.
     */
    public VersionRecordBean findVersionForChangeList(String changeListId, Integer partitionId)
    {
        String sql = "SELECT * from w_version " + "WHERE cl_lid = ? " + "AND partition_id = ?";
        Object[] params = new Object[] { changeListId, partitionId };
        VersionRecordBean vrb = (VersionRecordBean) loadOneOrNone(sql, params);
        loadSchemaNamespace(vrb);
        return vrb;
    }

    /**
     * Picks the highest id at or below base that has a schema namespace, e.g. base 10 with schema
     * changes at 4 and 12 gives 4; when a namespace is given the join keeps only records whose
     * namespace URI string matches.
     */
    public VersionRecordBean findPreviousSchemaChange(Integer base, CUri namespace, Integer partitionId)
    {
        List<Object> values = new ArrayList<Object>();
        String sql;
        if(null == namespace)
        {
            sql = "SELECT * FROM w_version " + "WHERE id =    (SELECT max(id) FROM w_version "
                    + "       WHERE id <=?        AND partition_id = ?"
                    + "       AND schema_ns_id IS NOT NULL) AND partition_id = ?";
            // The partition id is bound twice because both the inner max query and the outer
            // select filter on it.
            values.add(base);
            values.add(partitionId);
            values.add(partitionId);
        }
        else
        {
            sql = "SELECT * FROM w_version " + "WHERE id =    (SELECT max(x.id) FROM w_version x, w_namespace y "
                    + "      WHERE x.id <=?" + "        AND x.partition_id = ?" + "        AND x.schema_ns_id=y.id"
                    + "        AND y.namespace=?)" + "        AND partition_id = ?";
            values.add(base);
            values.add(partitionId);
            values.add(namespace.toString());
            values.add(partitionId);
        }
        List<VersionRecordBean> results = queryForList(sql, values.toArray());
        if(results.isEmpty())
        {
            // With no earlier schema change the starter record for version 0 is returned instead
            // of null.
            return getVersionRecord(0, partitionId);
        }
        return results.get(0);
    }

    /**
     * Mirror of findPreviousSchemaChange using the lowest id at or above base, e.g. base 10 with
     * changes at 4 and 12 gives 12; here no match returns null rather than the starter record.
     */
    public VersionRecordBean findNextSchemaChange(Integer base, CUri namespace, Integer partitionId)
    {
        List<Object> values = new ArrayList<Object>();
        String sql;
        if(null == namespace)
        {
            sql = "SELECT * FROM w_version " + "WHERE id =    (SELECT min(id) FROM w_version "
                    + "      WHERE id >=? AND partition_id = ? AND schema_ns_id IS NOT NULL) "
                    + "    AND partition_id = ?";
            values.add(base);
            values.add(partitionId);
            values.add(partitionId);
        }
        else
        {
            sql = "SELECT * FROM w_version " + "WHERE id =    (SELECT min(x.id) FROM w_version x, w_namespace y "
                    + "     WHERE x.id >=?" + "       AND x.partition_id = ?" + "       AND x.schema_ns_id=y.id"
                    + "       AND y.namespace = ? )" + "      AND partition_id = ?";
            values.add(base);
            values.add(partitionId);
            values.add(namespace.toString());
            values.add(partitionId);
        }
        List<VersionRecordBean> results = queryForList(sql, values.toArray());
        if(results.isEmpty())
        {
            return null;
        }
        return results.get(0);
    }

    /**
     * The null form only requires a schema namespace and adds no parameters; the namespace form
     * adds one placeholder and expects the caller's query to use aliases x and y for w_version and
     * w_namespace.
     */
    private QueryVariants restrictVersionCriteriaToNamespacedSchema(CUri namespace)
    {
        List<Object> params = new ArrayList<Object>();
        String query;

        if(null == namespace)
        {
            query = " and schema_ns_id IS NOT NULL";
        }
        else
        {
            query = " and x.schema_ns_id = y.id and y.namespace=?";
            params.add(namespace.toString());
        }
        return new QueryVariants(query, params);
    }

    /**
     * Built in memory for version 0 and never inserted: id and schema revision 0, change time at
     * the epoch and the given partition.
     */
    private VersionRecordBean createStarterVersionRecord(Integer partitionId)
    {
        VersionRecordBean starter = new VersionRecordBean();
        starter.setId(new Integer(0));
        starter.setSchemaRevision(0);
        starter.setSubmitter("Empty catalog");
        starter.setChangeTime(new Date(0l));
        starter.setPartitionId(partitionId);
        return starter;
    }

    /**
     * Clears the schema link on the stored row only; the passed bean's fields are not changed.
     */
    public void removeSchemaNamespace(VersionRecordBean vrb, Integer partitionId)
    {
        String update = "UPDATE w_version SET schema_ns_id = null" + "            WHERE id = ? "
                + "           AND partition_id = ? ";
        Object[] params = new Object[] { vrb.getId(), partitionId };
        getJdbcTemplate().update(update, params);
    }

    /**
     * Must be set before records are read, since every lookup of a record with a schema namespace
     * id calls this DAO.
     */
    public void setNamespaceDao(INamespaceDao namespaceDao)
    {
        _namespaceDao = namespaceDao;
    }
}
