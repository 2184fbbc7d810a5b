/*
 * Tests the version records that the version DAO keeps for each partition on a fresh Derby store.
 * It covers the starter version 0 that an empty partition reports, numbering that restarts in each
 * partition, lookups by number, submission and change list, range listings, and searches for the
 * nearest schema-changing version. The write helper always writes to partition 1, and a version
 * counts as a schema change when its record carries a schema namespace.
 */
package com.ibm.tyto.jdbc.dao;

import static org.junit.Assert.*;

import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TestDatabases;
import com.ibm.tyto.spi.TxModel;

import java.util.List;

import org.junit.Test;
import org.springframework.dao.EmptyResultDataAccessException;

public class VersionDaoTest {

    /**
     * Two distinct namespaces, so the schema-change searches can filter on one of them and skip
     * the other.
     */
    private static final CUri NS_A = CUri.create("http://ex.org/a#");
    private static final CUri NS_B = CUri.create("http://ex.org/b#");

    private final Bootstrap _start = new Bootstrap(TestDatabases.derby(), TxModel.SPRING_IN_VM);
    private final VersionDao _dao = _start.getVersionDao();

    /** Writes a version to partition 1, revising the schema of ns when ns is not null. */
    private VersionRecordBean write(String submission, CUri ns) {
        VersionRecordBean v = new VersionRecordBean();
        v.setSubmitter("tester");
        v.setSubmissionId(submission);
        v.setChangeListId("cl-" + submission);
        if (null != ns) {
            // The namespace is registered first so that the record refers to a stored namespace
            // bean with an id.
            v.setSchemaNs(_start.getNamespaceDao().registerNamespace(ns));
        }
        // The DAO returns the record as written, with its new version number as the id.
        return _dao.writeVersionRecord(v, 1);
    }

    @Test
    public void anEmptyPartitionIsAtTheStarterVersion() {
        // Before any write the DAO reports the starter record: id 0, submitter "Empty catalog",
        // change time at epoch zero.
        VersionRecordBean starter = _dao.getCurrentVersion(1);
        assertEquals(Integer.valueOf(0), starter.getId());
        assertEquals("Empty catalog", starter.getSubmitter());
        assertEquals(0, starter.getChangeTime().getTime());
        assertEquals(Integer.valueOf(0), _dao.getVersionRecord(0, 1).getId());
    }

    @Test
    public void writesNumberVersionsPerPartition() {
        write("s1", null);
        write("s2", NS_A);
        // Partition 2 numbers its versions on its own: its first record gets 1 while partition 1
        // is already at 2.
        assertEquals(Integer.valueOf(1), _dao.writeVersionRecord(new VersionRecordBean(), 2).getId());
        assertEquals(Integer.valueOf(2), _dao.getCurrentVersionNumber(1));
        VersionRecordBean current = _dao.getCurrentVersion(1);
        assertEquals("s2", current.getSubmissionId());
        assertNotNull(current.getChangeTime());
        assertEquals(NS_A.toString(), current.getSchemaNs().getNamespace());
        assertEquals("s1", _dao.getVersionRecord(1, 1).getSubmissionId());
        assertEquals("s2", _dao.findVersionForSubmission("s2", 1).getSubmissionId());
        assertEquals(Integer.valueOf(1), _dao.findVersionForChangeList("cl-s1", 1).getId());
        // Submission s2 exists only in partition 1, so the lookup in partition 2 gives null rather
        // than throwing.
        assertNull(_dao.findVersionForSubmission("s2", 2));
    }

    @Test
    public void listsRangesWithTheStarterAndSchemaOnly() {
        write("s1", null);
        write("s2", NS_A);
        write("s3", null);
        // The range 0 to 3 is inclusive at both ends and includes the starter, so three writes
        // give four records, with id 3 last.
        List<VersionRecordBean> all = _dao.getVersionRecords(0, 3, false, 1);
        assertEquals(4, all.size());
        assertEquals(Integer.valueOf(3), all.get(3).getId());
        // With the schema-only flag only records with a schema namespace stay, and the starter is
        // kept as well.
        List<VersionRecordBean> schema = _dao.getVersionRecords(0, 3, true, 1);
        assertEquals(2, schema.size()); // the starter and version 2
        assertEquals(Integer.valueOf(2), schema.get(1).getId());
    }

    @Test
    public void findsSchemaChangesAroundAVersion() {
        write("s1", NS_A);
        write("s2", null);
        write("s3", NS_B);
        write("s4", null);
        // Going back from version 4 without a filter finds 3 (NS_B). Filtering on NS_A skips to 1,
        // and a namespace that no version uses falls back to the starter 0.
        assertEquals(Integer.valueOf(3), _dao.findPreviousSchemaChange(4, null, 1).getId());
        assertEquals(Integer.valueOf(1), _dao.findPreviousSchemaChange(4, NS_A, 1).getId());
        assertEquals(Integer.valueOf(0), _dao.findPreviousSchemaChange(4, CUri.create("urn:none:"), 1).getId());
        // Going forward from 2 finds 3, going forward from 1 filtered on NS_B also finds 3, and
        // nothing lies beyond the latest version 4, so that search gives null.
        assertEquals(Integer.valueOf(3), _dao.findNextSchemaChange(2, null, 1).getId());
        assertEquals(Integer.valueOf(3), _dao.findNextSchemaChange(1, NS_B, 1).getId());
        assertNull(_dao.findNextSchemaChange(4, null, 1));

        // Clearing version 3's schema namespace makes it an ordinary version, so the backward
        // search from 4 now stops at 1.
        _dao.removeSchemaNamespace(_dao.getVersionRecord(3, 1), 1);
        assertNull(_dao.getVersionRecord(3, 1).getSchemaNs());
        assertEquals(Integer.valueOf(1), _dao.findPreviousSchemaChange(4, null, 1).getId());
    }

    @Test(expected = EmptyResultDataAccessException.class)
    public void refusesAMissingVersion() {
        // Version 7 was never written; getVersionRecord throws Spring's
        // EmptyResultDataAccessException instead of returning null.
        _dao.getVersionRecord(7, 1);
    }
}
