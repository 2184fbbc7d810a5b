/*
 * Implements the triple store of one partition over the statement, version and value DAOs, with
 * direct JDBC for queries. Writes turn arcs into statement beans that hold value ids, wrap them in
 * InternalChanges, and hand them to the statement DAO inside a transaction whose result is the new
 * version number. Reads go the other way: statement beans, or query rows of id and type-code
 * pairs, are turned back into typed values through a cached value supplier. That cache is replaced
 * whenever a transaction fails or is rolled back, because values stored during the transaction may
 * no longer exist.
 */
package com.galvofen.wsf.triples.store;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.VersionInfo;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.galvofen.wsf.triples.condition.IConditionEvaluator;
import com.galvofen.wsf.triples.condition.StoreConditionEvaluator;
import com.galvofen.wsf.triples.dao.IStatementDao;
import com.galvofen.wsf.triples.dao.IValueDao;
import com.galvofen.wsf.triples.dao.IVersionDao;
import com.galvofen.wsf.triples.dao.InternalChanges;
import com.galvofen.wsf.triples.dao.ListStatementPattern;
import com.galvofen.wsf.triples.values.SimpleValueSupplier;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The triple store of one partition. Every write runs in one transaction; a write that fails
 * leaves no version behind.
 */
public class TripleStoreImpl implements TripleStore {

    /**
     * Cache size passed to each new SimpleValueSupplier.
     */
    private static final int VALUE_CACHE_SIZE = 1000;
    /**
     * Subject and predicate ids are always decoded with this profile's type code.
     */
    private static final ValueTypeProfile URI_PROFILE = ProfileRegistry.profileFor(TypedLexicalValue.XSD_ANY_URI);

    private final Integer _partitionId;
    private final IStatementDao _statements;
    private final IVersionDao _versions;
    private final IValueDao _valueDao;
    private final JdbcTemplate _jdbc;
    private final TransactionTemplate _tx;
    private final IConditionEvaluator _evaluator;
    /**
     * One feature per type; registering again under a type replaces the earlier feature, and the
     * concurrent map allows registration and lookup from different threads.
     */
    private final Map<Class<?>, Object> _features = new ConcurrentHashMap<Class<?>, Object>();
    /** Replaced after each rollback, since it may hold values the rollback removed. */
    private volatile SimpleValueSupplier _values;

    /**
     * @param jdbc a template over the store's data source that puts table names in the configured
     * schema
     */
    public TripleStoreImpl(Integer partitionId, IStatementDao statements, IVersionDao versions, IValueDao values,
                           JdbcTemplate jdbc, PlatformTransactionManager transactionManager) {
        _partitionId = partitionId;
        _statements = statements;
        _versions = versions;
        _valueDao = values;
        _jdbc = jdbc;
        _tx = new TransactionTemplate(transactionManager);
        // The evaluator reads through the same DAOs and partition as the store.
        _evaluator = new StoreConditionEvaluator(statements, values, versions, partitionId);
        _values = newValueSupplier();
    }

    private SimpleValueSupplier newValueSupplier() {
        SimpleValueSupplier supplier = new SimpleValueSupplier(VALUE_CACHE_SIZE);
        supplier.setValueDao(_valueDao);
        return supplier;
    }

    public <T> void registerTripleStoreFeature(Class<T> type, T feature) {
        _features.put(type, feature);
    }

    public <T> T getFeature(Class<T> type) {
        // Gives null for a type that was never registered.
        return type.cast(_features.get(type));
    }

    public long getCurrentVersion() {
        return _versions.getCurrentVersionNumber(_partitionId);
    }

    public long applyChanges(final TripleChanges changes) {
        // The returned version is the number the statement DAO's applyChanges gives.
        return write(status -> apply(changes));
    }

    public VersionInfo applyChanges(final TripleChanges changes, final long atVersion) {
        return getVersionInfo(write(status -> {
            // The version is checked inside the transaction. For example, with atVersion 5 and the
            // store at 6, VersionMismatchException is thrown; write() then rolls back and replaces
            // the value cache, and nothing is written.
            long current = getCurrentVersion();
            if (current != atVersion) {
                throw new VersionMismatchException(atVersion, current);
            }
            return apply(changes);
        }));
    }

    public ApplyTripleChangesReport testChanges(final TripleChanges changes) {
        try {
            return (ApplyTripleChangesReport) _tx.execute(status -> {
                // Marked rollback-only before applying, so even a successful apply is undone and
                // only the report survives.
                status.setRollbackOnly();
                ApplyTripleChangesReport report = ApplyTripleChangesReport.start((int) getCurrentVersion());
                try {
                    report.setWriteVersion((int) apply(changes));
                } catch (ApplyChangesFailure failure) {
                    report = failure.getApplyTripleChangesReport();
                }
                return report;
            });
        } finally {
            // Replaced in every case, because the rolled-back apply may have cached values that
            // were removed.
            _values = newValueSupplier();
        }
    }

    public void revertToVersion(final long version) {
        // The DAO's result only passes through write() and is discarded.
        write(status -> _statements.revertToVersion((int) version, _partitionId).longValue());
    }

    private long write(TransactionCallback work) {
        try {
            // Reading the result as a Number accepts whichever integer type the callback returns.
            return ((Number) _tx.execute(work)).longValue();
        } catch (RuntimeException e) {
            // Any runtime failure rolls the transaction back, so values cached during it may be
            // gone; the exception is rethrown unchanged.
            _values = newValueSupplier();
            throw e;
        }
    }

    private long apply(TripleChanges changes) {
        List<StatementBean> asserted = new ArrayList<StatementBean>();
        // Inserted arcs store any new values, so every asserted bean gets ids.
        for (Arc arc : changes.getInserts()) {
            asserted.add(bean(arc, true));
        }
        List<StatementBean> retracted = new ArrayList<StatementBean>();
        for (Arc arc : changes.getDeletes()) {
            StatementBean pattern = bean(arc, false);
            // A deleted arc with a value the store has never seen gets null from bean() and is
            // skipped, since it cannot name a stored statement.
            if (null != pattern) {
                retracted.add(pattern);
            }
        }
        return _statements.applyChanges(InternalChanges.wrap(asserted, retracted, changes, _partitionId), _evaluator);
    }

    /**
     * @param store whether to store values that are new; if not, an arc with a new value gives null
     */
    private StatementBean bean(Arc arc, boolean store) {
        ObjectBean subject = value(TypedLexicalValue.forUri(arc.getSubject()), store);
        ObjectBean predicate = value(TypedLexicalValue.forUri(arc.getPredicate()), store);
        ObjectBean object = value(arc.getObject(), store);
        if (null == subject || null == predicate || null == object) {
            return null;
        }
        StatementBean bean = new StatementBean();
        bean.setSubjectId(subject.getId());
        bean.setPredicateId(predicate.getId());
        bean.setObjectId(object.getId());
        // The object's type code is stored with its id because arc() needs it later to choose the
        // profile for decoding.
        bean.setObjectType(ProfileRegistry.profileFor(arc.getObject().getType()).getTypeCode());
        bean.setPartitionId(_partitionId);
        return bean;
    }

    private ObjectBean value(TypedLexicalValue tlv, boolean store) {
        ValueTypeProfile profile = ProfileRegistry.profileFor(tlv.getType());
        // Storing goes through the cached supplier, while a plain load goes straight to the DAO
        // and gives null for an unknown value.
        return store ? _values.valueFor(tlv, profile) : _valueDao.load(tlv, profile);
    }

    private TypedLexicalValue value(Integer id, Integer typeCode) {
        // Decodes a value id using the profile chosen by its type code.
        return _values.valueFor(id, ProfileRegistry.profileForTypeCode(typeCode)).toTypedLexicalValue();
    }

    private Arc arc(StatementBean bean) {
        // Subject and predicate are decoded as URIs, while the object uses the type code stored
        // with it.
        return new Arc(CUri.create(value(bean.getSubjectId(), URI_PROFILE.getTypeCode()).getLexicalForm()),
            CUri.create(value(bean.getPredicateId(), URI_PROFILE.getTypeCode()).getLexicalForm()),
            value(bean.getObjectId(), bean.getObjectType()));
    }

    public TripleChanges listChanges(long baseVersion, long targetVersion) {
        TripleChanges changes = new TripleChanges();
        // Net inserts and net deletes between the two versions are decoded through the same value
        // cache into one TripleChanges.
        for (StatementBean bean : _statements.listNetInserts((int) baseVersion, (int) targetVersion, _partitionId)) {
            changes.addInsert(arc(bean));
        }
        for (StatementBean bean : _statements.listNetDeletes((int) baseVersion, (int) targetVersion, _partitionId)) {
            changes.addDelete(arc(bean));
        }
        changes.setEndVersion(targetVersion);
        return changes;
    }

    public VersionInfo getVersionInfo(long version) {
        return info(_versions.getVersionRecord((int) version, _partitionId));
    }

    public List getVersionInfo(long fromVersion, long toVersion, boolean schemaOnly) {
        List<VersionInfo> infos = new ArrayList<VersionInfo>();
        for (VersionRecordBean record : _versions.getVersionRecords((int) fromVersion, (int) toVersion, schemaOnly,
                _partitionId)) {
            infos.add(info(record));
        }
        return infos;
    }

    public VersionInfo findVersionForSubmission(String submissionId) {
        return info(_versions.findVersionForSubmission(submissionId, _partitionId));
    }

    public VersionInfo findVersionForChangeList(String changeListId) {
        return info(_versions.findVersionForChangeList(changeListId, _partitionId));
    }

    private static VersionInfo info(VersionRecordBean record) {
        // A missing record gives null, for example when a submission id is unknown.
        return (null == record) ? null : new VersionInfo(record.getId(), record.getChangeTime());
    }

    public List<Statement> allStatementsForSubject(long version, CUri subject) {
        return statements(ListStatementPattern.forSubject((int) version, subject));
    }

    public List allStatementsForSubjectIncludingRemoved(CUri subject) {
        // A null version puts no version limit on the pattern, so removed statements are returned
        // too.
        return statements(ListStatementPattern.forSubject(null, subject));
    }

    public long countStatementsInNamespace(long version, CUri namespace) {
        // Counts by subject namespace alone, with no subject or predicate filter.
        return _statements.countStatements(new ListStatementPattern(namespace, null, null, (int) version), _partitionId);
    }

    public List<Statement> filteredStatementsForSubjects(long version, Collection<CUri> subjects,
                                                         Collection<CUri> predicates) {
        return statements(new ListStatementPattern(null, subjects, predicates, (int) version));
    }

    private List<Statement> statements(ListStatementPattern pattern) {
        List<Statement> statements = new ArrayList<Statement>();
        for (StatementBean bean : _statements.listStatements(pattern, _partitionId)) {
            // Each statement carries its version range as VersionInfo objects that have no change
            // time.
            statements.add(new Statement(arc(bean), new VersionInfo(bean.getVersionFrom(), null),
                new VersionInfo(bean.getVersionTo(), null)));
        }
        return statements;
    }

    public TripleResultSet resultsForQuery(TripleQuery query) {
        // Rows are kept in a set again after decoding, and keep their first-seen order.
        Set<List<TypedLexicalValue>> rows = new LinkedHashSet<List<TypedLexicalValue>>();
        for (List<Integer> ids : rowIds(query)) {
            rows.add(Arrays.asList(row(ids)));
        }
        return new TripleResultSet(rows);
    }

    public List<TypedLexicalValue[]> resultsForQuery(SubsetSpecification spec) {
        List<TypedLexicalValue[]> rows = new ArrayList<TypedLexicalValue[]>();
        for (List<Integer> ids : rowIds(query(spec))) {
            rows.add(row(ids));
        }
        return rows;
    }

    private TypedLexicalValue[] row(List<Integer> ids) {
        // Each cell uses two ids, the value id and then the type code, so four columns give two
        // cells.
        TypedLexicalValue[] row = new TypedLexicalValue[ids.size() / 2];
        for (int i = 0; i < row.length; i++) {
            row[i] = value(ids.get(2 * i), ids.get(2 * i + 1));
        }
        return row;
    }

    /** @return each row as an Object[] of the Java values of its cells */
    public List allStatementsForQuery(SubsetSpecification spec) {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (List<Integer> ids : rowIds(query(spec))) {
            Object[] row = new Object[ids.size() / 2];
            for (int i = 0; i < row.length; i++) {
                // Uses the same pairing as row(), but each cell holds the value as a Java object.
                row[i] = _values.valueFor(ids.get(2 * i), ProfileRegistry.profileForTypeCode(ids.get(2 * i + 1)))
                    .toObject();
            }
            rows.add(row);
        }
        return rows;
    }

    private TripleQuery query(SubsetSpecification spec) {
        if (null != spec.getTripleQuery()) {
            return spec.getTripleQuery();
        }
        // A version of -1 means the current version, read at parse time; any other version, such
        // as 7, makes the arcs effective at 7.
        long version = (-1 == spec.getVersion()) ? getCurrentVersion() : spec.getVersion();
        return Rdql.parse(spec.getRdqlQuery(), spec.getParameters(), version);
    }

    /** @return the distinct rows of the query and its unions, as value id and type code pairs */
    private Set<List<Integer>> rowIds(TripleQuery query) {
        Set<List<Integer>> rows = new LinkedHashSet<List<Integer>>();
        // The main query and each of its unions run as separate SQL, and their rows are merged.
        List<TripleQuery> parts = new ArrayList<TripleQuery>();
        parts.add(query);
        parts.addAll(query.getUnions());
        for (TripleQuery part : parts) {
            final QuerySql sql = new QuerySql(part, _partitionId, _valueDao);
            // A part with a constant that is not stored cannot match, so it is skipped without
            // querying.
            if (sql.isEmpty()) {
                continue;
            }
            for (Object row : _jdbc.query(sql.getSql(), sql.getParams(), new RowMapper() {
                public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
                    List<Integer> ids = new ArrayList<Integer>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // Every column is read as an int, matching the id and type-code pairs that
                        // QuerySql selects.
                        ids.add(rs.getInt(i));
                    }
                    return ids;
                }
            })) {
                rows.add((List<Integer>) row);
            }
        }
        return rows;
    }
}
