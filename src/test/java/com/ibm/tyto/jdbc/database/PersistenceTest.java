package com.ibm.tyto.jdbc.database;

import static org.junit.Assert.*;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.BaseBean;
import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistry;
import com.ibm.tyto.jdbc.util.ObjectPersistenceStore;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TestDatabases;
import com.ibm.tyto.spi.TxModel;

import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class PersistenceTest {

    /**
     * Returns an unsaved bean with no id; insertObject assigns the id.
     */
    private static NamespaceBean namespace(String ns) {
        NamespaceBean bean = new NamespaceBean();
        bean.setNamespace(ns);
        return bean;
    }

    @Test
    public void derbyStoreInsertsGetsUpdatesListsAndDeletes() {
        Bootstrap start = new Bootstrap(TestDatabases.derby(), TxModel.SPRING_IN_VM);
        assertTrue(start.getDatabase() instanceof DerbyAdapter);
        ObjectPersistenceStore store = start.getPersistenceStore();
        // The cast exposes the adapter's getObjectList, get and delete methods, which the rest of
        // the test uses.
        AbstractDatabaseAdapter db = (AbstractDatabaseAdapter) store.getDatabase();
        NamespaceBean ns = namespace("http://ex.org/a#");
        store.insertObject(ns);
        // insertObject writes the generated key back into the bean, and the update and select
        // below use that key.
        assertNotNull(ns.getId());

        store.updateObject("UPDATE w_namespace SET namespace = ? WHERE id = ?", new Object[] { "http://ex.org/b#", ns.getId() });
        // The row is mapped back into a NamespaceBean, which shows that the raw SQL update reached
        // the column that the bean reads.
        List<BaseBean> found = db.getObjectList("SELECT * FROM w_namespace WHERE id = ?", new Object[] { ns.getId() }, NamespaceBean.class);
        assertEquals("http://ex.org/b#", ((NamespaceBean) found.get(0)).getNamespace());
        assertTrue(db.get(NamespaceBean.class).size() >= 2); // the certifier registers one too

        // delete by class clears the whole table for that bean type, and the empty get that
        // follows confirms it.
        db.delete(NamespaceBean.class);
        assertTrue(db.get(NamespaceBean.class).isEmpty());
    }

    @Test
    public void derbyKeysComeFromBlocksOf501() {
        DataSource ds = TestDatabases.derby();
        ObjectPersistenceStore store = new Bootstrap(ds, TxModel.SPRING_IN_VM).getPersistenceStore();
        JdbcTemplate sql = new JdbcTemplate(ds);
        // first is the next key after the rows that startup already inserted.
        int first = sql.queryForInt("SELECT max(id) FROM w_namespace") + 1;
        // After startup the sequence row already holds 502, one past the block that the store has
        // reserved.
        assertEquals(502, sql.queryForInt("SELECT id FROM seq_w_namespace_id"));
        // Inserting up to 502 uses up the rest of the reserved block and takes one key from the
        // next, and every id must come out consecutive across that boundary.
        for (int id = first; id <= 502; id++) {
            NamespaceBean ns = namespace("urn:ns" + id + ":");
            store.insertObject(ns);
            assertEquals(Integer.valueOf(id), ns.getId());
        }
        // key 501 closed the first block; key 502 opened the next one
        assertEquals(1003, sql.queryForInt("SELECT id FROM seq_w_namespace_id"));
    }

    @Test
    public void containedBeanWithoutIdIsInsertedFirst() {
        DataSource ds = TestDatabases.derby();
        ObjectPersistenceStore store = new Bootstrap(ds, TxModel.SPRING_IN_VM).getPersistenceStore();
        // The profile builds a UriBean from the string, and its namespace bean has no id yet.
        UriBean uri = (UriBean) ProfileRegistry.profileFor(TypedLexicalValue.XSD_ANY_URI)
            .createBeanForJavaValue("http://ex.org/c#d");
        store.insertObject(uri);
        // insertObject saved the namespace first so that the w_uri row could refer to its id, and
        // the query checks that the stored foreign key matches it.
        assertNotNull(uri.getNamespace().getId());
        assertEquals(uri.getNamespace().getId().intValue(), new JdbcTemplate(ds).queryForInt(
            "SELECT namespace_id FROM w_uri WHERE id = ?", new Object[] { uri.getId() }));
    }

    @Test
    public void mariaDbStoreUsesAutoKeys() {
        DataSource ds = TestDatabases.mariaDb();
        Bootstrap start = new Bootstrap(ds, TxModel.SPRING_IN_VM);
        assertTrue(start.getDatabase() instanceof MySQLAdapter);
        NamespaceBean a = namespace("http://ex.org/a#");
        NamespaceBean b = namespace("http://ex.org/b#");
        start.getPersistenceStore().insertObject(a);
        start.getPersistenceStore().insertObject(b);
        // MariaDB's auto-increment gives consecutive keys, so b gets a's id plus one.
        assertEquals(a.getId() + 1, b.getId().intValue());
        // the value DAO finds values by the unquoted hash column on MySQL
        UriBean uri = start.getValueDao().loadUri(CUri.create("http://ThisStringIsInCamelCase"));
        assertEquals("http://ThisStringIsInCamelCase", uri.toObject());
    }

    @Test
    public void schemaNameSettingPutsReadsAndInsertsInTheNamedSchema() {
        DataSource ds = TestDatabases.derby();
        // The property is set before the Bootstrap is built and is cleared in finally, so other
        // tests in the same JVM see the default schema.
        System.setProperty("db.repository.schema_name", "OTHER");
        try {
            Bootstrap start = new Bootstrap(ds, TxModel.SPRING_IN_VM);
            CUri uri = CUri.create("http://ex.org/in-other#x");
            start.getValueDao().forceLoad(TypedLexicalValue.forUri(uri), ProfileRegistry.profileFor(TypedLexicalValue.XSD_ANY_URI));
            assertNotNull(start.getValueDao().loadUri(uri));
            // Counting rows in OTHER.w_uri directly shows that the insert landed in the named
            // schema, not only that the DAO can read the row back.
            assertEquals(1, new JdbcTemplate(ds).queryForInt("SELECT count(*) FROM OTHER.w_uri WHERE uri = ?",
                new Object[] { uri.toString() }));
        } finally {
            System.clearProperty("db.repository.schema_name");
        }
    }
}
