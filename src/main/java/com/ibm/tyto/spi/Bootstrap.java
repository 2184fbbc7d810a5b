/*
 * Brings the store up on one data source. The constructor selects a database adapter and gives it
 * the table, sequence and column mapping of every bean. It shares one persistence store and data
 * source among four DAOs and links them. It creates the tables from a bundled SQL script when a
 * probe of w_statement fails, then certifies the database and settles on a transaction manager.
 * The getters then expose these wired parts, and getTripleStore builds and caches one store per
 * partition from them.
 */
package com.ibm.tyto.spi;

import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.beans.PlainLiteralBean;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.StringBean;
import com.galvofen.wsf.triples.beans.TypedLiteralBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.galvofen.wsf.triples.database.DatabaseAdapter;
import com.galvofen.wsf.triples.store.TripleStoreImpl;
import com.galvofen.wsf.triples.store.startup.DatabaseCertifier;
import com.galvofen.wsf.support.spring.dbversion.DatabaseTypeEnum;
import com.galvofen.wsf.support.spring.dbversion.DbUtils;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.impl.ModelAccessImpl;
import com.ibm.tyto.counter.Counter;
import com.ibm.tyto.counter.JdbcCounter;
import com.ibm.tyto.jdbc.beans.info.BeanPersistenceInfo;
import com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo;
import com.ibm.tyto.jdbc.dao.BaseDAO;
import com.ibm.tyto.jdbc.dao.NamespaceDao;
import com.ibm.tyto.jdbc.dao.StatementDao;
import com.ibm.tyto.jdbc.dao.ValueDao;
import com.ibm.tyto.jdbc.dao.VersionDao;
import com.ibm.tyto.jdbc.database.AbstractDatabaseAdapter;
import com.ibm.tyto.jdbc.database.DatabaseFactoryImpl;
import com.ibm.tyto.jdbc.database.SchemaName;
import com.ibm.tyto.jdbc.util.ObjectPersistenceStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

import static com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo.column;
import static com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo.foreignKey;
import static com.ibm.tyto.jdbc.beans.info.BeanPropertyColumnInfo.primaryKey;

/**
 * Starts the store on a data source: picks the database adapter, maps the beans, wires the DAOs,
 * creates the tables when w_statement is missing, certifies the database and sets up the
 * transaction manager. It gives one triple store per partition.
 */
public class Bootstrap {

    /**
     * Chosen by DatabaseFactoryImpl for the database the template reaches; the constructor casts
     * it to AbstractDatabaseAdapter, so the factory must return one.
     */
    private final DatabaseAdapter _database;
    private final ObjectPersistenceStore _persistenceStore = new ObjectPersistenceStore();
    private final NamespaceDao _namespaceDao = new NamespaceDao();
    private final ValueDao _valueDao = new ValueDao();
    private final VersionDao _versionDao = new VersionDao();
    private final StatementDao _statementDao = new StatementDao();
    private final PlatformTransactionManager _transactionManager;
    /**
     * One store per partition id, filled lazily and read and written only under the lock of
     * getTripleStore.
     */
    private final Map<Integer, TripleStoreImpl> _stores = new HashMap<Integer, TripleStoreImpl>();

    public Bootstrap(DataSource dataSource, TxModel model) {
        JdbcTemplate template = new JdbcTemplate(dataSource);
        _database = new DatabaseFactoryImpl().getDatabase(template);
        ((AbstractDatabaseAdapter) _database).setBeanInfoMap(beanInfoMap());
        _persistenceStore.setDatabase(_database);
        // Every DAO shares the one data source and persistence store; the setters below then link
        // the DAOs that call each other, the statement DAO needing all three others.
        for (BaseDAO dao : Arrays.asList(_namespaceDao, _valueDao, _versionDao, _statementDao)) {
            dao.setDataSource(dataSource);
            dao.setPersistenceStore(_persistenceStore);
        }
        _valueDao.setNamespaceDao(_namespaceDao);
        _versionDao.setNamespaceDao(_namespaceDao);
        _statementDao.setValueDao(_valueDao);
        _statementDao.setVersionDao(_versionDao);
        _statementDao.setNamespaceDao(_namespaceDao);

        // The tables must exist before certification, which works through the value DAO wired
        // above.
        createTablesIfMissing(template);
        DatabaseCertifier certifier = new DatabaseCertifier();
        certifier.setValueDao(_valueDao);
        certifier.certify();

        PlatformTransactionManager manager = TxManagerStack.getInstance().create(model);
        // A manager from TxManagerStack for the model is used when it gives one; on null, a plain
        // DataSourceTransactionManager over the same data source takes its place.
        _transactionManager = (null == manager) ? new DataSourceTransactionManager(dataSource) : manager;
    }

    public DatabaseAdapter getDatabase() {
        return _database;
    }

    public ObjectPersistenceStore getPersistenceStore() {
        return _persistenceStore;
    }

    public NamespaceDao getNamespaceDao() {
        return _namespaceDao;
    }

    public ValueDao getValueDao() {
        return _valueDao;
    }

    public VersionDao getVersionDao() {
        return _versionDao;
    }

    public StatementDao getStatementDao() {
        return _statementDao;
    }

    public PlatformTransactionManager getTransactionManager() {
        return _transactionManager;
    }

    /**
     * @return the store of the partition, with its Counter and DocumentAccess features
     */
    public synchronized TripleStoreImpl getTripleStore(int partitionId) {
        TripleStoreImpl store = _stores.get(partitionId);
        // Built only on the first request for a partition; later calls with that id return the
        // same instance, and the method's lock keeps two threads from building two.
        if (null == store) {
            JdbcTemplate jdbc = _statementDao.getJdbcTemplate();
            store = new TripleStoreImpl(partitionId, _statementDao, _versionDao, _valueDao, jdbc, _transactionManager);
            // The counter is bound to the same partition, template and transaction manager as the
            // store.
            store.registerTripleStoreFeature(Counter.class, new JdbcCounter(jdbc, _transactionManager, partitionId));
            store.registerTripleStoreFeature(DocumentAccess.class, new ModelAccessImpl(store));
            _stores.put(partitionId, store);
        }
        return store;
    }

    /**
     * Runs the DDL file of the database. Tables go to the schema named by db.repository.schema_name;
     * the key-block tables of Derby (seq_*) stay in the default schema, where the adapter reads them.
     */
    private static void createTablesIfMissing(JdbcTemplate template) {
        SchemaName schema = new SchemaName();
        try {
            // Any DataAccessException from this probe is taken to mean the tables must be created;
            // when the count succeeds, no script runs.
            template.queryForInt(schema.prepend("SELECT count(*) FROM w_statement"));
            return;
        } catch (DataAccessException missing) {
            // create the tables below
        }
        DatabaseTypeEnum type = DbUtils.detectDatabaseType(template);
        // Any database other than MySQL, as DbUtils detects it, gets the Derby script.
        String file = (type == DatabaseTypeEnum.MYSQL) ? "mysql.sql" : "derby.sql";
        // Splits the script at each semicolon; a chunk holding only comment lines and whitespace,
        // such as the text after the final semicolon, becomes empty on the next line and is
        // skipped.
        for (String ddl : readResource(file).split(";")) {
            // (?m) makes ^ and $ match at each line, so only whole lines that start with -- are
            // blanked, not comments trailing SQL on the same line.
            String sql = ddl.replaceAll("(?m)^--.*$", "").trim();
            if (!sql.isEmpty()) {
                // Statements naming seq_ run as written, in the default schema; every other one
                // gets the configured schema prefixed through SchemaName.
                template.execute(sql.contains("seq_") ? sql : schema.prepend(sql));
            }
        }
    }

    private static String readResource(String name) {
        // The name resolves relative to this class's package, so the scripts sit beside Bootstrap
        // on the class path; try-with-resources closes the stream.
        try (InputStream in = Bootstrap.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A failed read stops construction with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The table, key sequence and columns of each bean, keyed by bean class name. */
    private static Map<String, BeanPersistenceInfo> beanInfoMap() {
        Map<String, BeanPersistenceInfo> map = new HashMap<String, BeanPersistenceInfo>();
        map(map, NamespaceBean.class, "w_namespace", primaryKey("id", "id"), column("namespace", "namespace"));
        map(map, UriBean.class, "w_uri", primaryKey("id", "id"),
            foreignKey("namespaceId", "namespace_id", "namespace"), column("uri", "uri"), column("hash", "\"HASH\""));
        map(map, StringBean.class, "w_string", primaryKey("id", "id"), column("small", "small"),
            column("hash", "\"HASH\""));
        map(map, PlainLiteralBean.class, "w_plain", primaryKey("id", "id"), column("small", "small"),
            column("language", "lang"), column("hash", "\"HASH\""));
        map(map, TypedLiteralBean.class, "w_typed", primaryKey("id", "id"), column("small", "small"),
            column("datatype", "datatype"), column("hash", "\"HASH\""));
        map(map, StatementBean.class, "w_statement", primaryKey("id", "id"),
            column("versionFrom", "version_from"), column("versionTo", "version_to"),
            column("subjectId", "subj_id"), column("predicateId", "pred_id"), column("objectId", "obj_id"),
            column("objectType", "obj_typ_cd"), column("partitionId", "partition_id"));
        map(map, VersionRecordBean.class, "w_version", primaryKey("id", "id"),
            column("partitionId", "partition_id"), column("submitter", "username"),
            column("changeTime", "change_time"), column("submissionId", "cl_gid"),
            column("changeListId", "cl_lid"), foreignKey("schemaNamespaceId", "schema_ns_id", "schemaNs"),
            column("schemaRevision", "schema_rev"));
        return map;
    }

    private static void map(Map<String, BeanPersistenceInfo> map, Class beanClass, String table,
                            BeanPropertyColumnInfo... columns) {
        BeanPersistenceInfo info = new BeanPersistenceInfo();
        info.setPersistenceClass(beanClass);
        info.setTableName(table);
        // Each key sequence is derived from the table name, e.g. w_uri gives seq_w_uri_id,
        // matching the seq_ statements the DDL loop leaves in the default schema.
        info.setSequenceName("seq_" + table + "_id");
        info.setBeanPropertyMappingInfo(Arrays.asList(columns));
        // Keyed by fully qualified class name, so mapping a class twice replaces its earlier
        // entry.
        map.put(beanClass.getName(), info);
    }
}
