/*
 * Tests StatementDao, the JDBC layer that stores triples as rows with version ranges in one
 * partition. Statements are built from value ids forced into the value table, wrapped with a
 * TripleChanges for partition P1, and applied; each apply gets the next version number. An applied
 * row is live from its versionFrom until its versionTo, and FOR_EVER marks a row that is still
 * live. The tests cover version numbering, failing conditions, pattern and namespace queries, net
 * differences between versions, reverting, and cloning a partition on Derby and MariaDB.
 */
package com.ibm.tyto.jdbc.dao;

import static org.junit.Assert.*;

import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.FailedTripleAssertionContext;
import com.galvofen.wsf.triples.assertions.PatternCondition;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.galvofen.wsf.triples.condition.IConditionEvaluator;
import com.galvofen.wsf.triples.condition.internal.InternalAssertionFailure;
import com.galvofen.wsf.triples.dao.InternalChanges;
import com.galvofen.wsf.triples.dao.ListStatementPattern;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TestDatabases;
import com.ibm.tyto.spi.TxModel;
import com.ibm.websphere.repository.base.BaseOntology;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class StatementDaoTest {

    private static final String EX = "http://ex.org/s#";
    private static final Integer P1 = 1;

    /**
     * JUnit creates a new instance for each test, so each test builds its own bootstrap and DAO
     * from these initializers.
     */
    private DataSource _ds = TestDatabases.derby();
    private Bootstrap _start = new Bootstrap(_ds, TxModel.SPRING_IN_VM);
    private StatementDao _dao = _start.getStatementDao();

    /**
     * A name without an "http:" prefix is resolved under EX; forceLoad stores the name as an
     * xsd:anyURI value, and the tests expect the same name to map to the same id each time.
     */
    private int id(String local) {
        CUri uri = local.startsWith("http:") ? CUri.create(local) : CUri.create(EX + local);
        return _start.getValueDao().forceLoad(TypedLexicalValue.forUri(uri),
            ProfileRegistry.profileFor(TypedLexicalValue.XSD_ANY_URI)).getId();
    }

    private StatementBean stmt(String s, String p, String o) {
        StatementBean bean = new StatementBean();
        bean.setSubjectId(id(s));
        bean.setPredicateId(id(p));
        bean.setObjectId(id(o));
        // Every statement gets object type 1 and partition P1; refusesAnIncompleteArc clears the
        // object type to provoke a failure.
        bean.setObjectType(1);
        bean.setPartitionId(P1);
        return bean;
    }

    private static InternalChanges changes(List<StatementBean> asserted, List<StatementBean> retracted) {
        // The TripleChanges passed here is empty, so no conditions are evaluated.
        return InternalChanges.wrap(asserted, retracted, new TripleChanges(), P1);
    }

    private Integer apply(List<StatementBean> asserted, List<StatementBean> retracted) {
        return _dao.applyChangesUnconditionally(changes(asserted, retracted));
    }

    /**
     * With a null version the listing also returns retracted rows, which is how the tests read a
     * closed row's versionTo.
     */
    private List<StatementBean> live(String subject, Integer version) {
        return _dao.listStatements(ListStatementPattern.forSubject(version, CUri.create(EX + subject)), P1);
    }

    @Test
    public void appliesChangesAtNewVersionsRetractingBeforeAsserting() {
        // The first apply on an empty partition creates version 1.
        assertEquals(Integer.valueOf(1), apply(Arrays.asList(stmt("a", "p", "b")), Collections.<StatementBean>emptyList()));
        StatementBean row = live("a", 1).get(0);
        assertEquals(Integer.valueOf(1), row.getVersionFrom());
        assertEquals(StatementBean.FOR_EVER, row.getVersionTo());

        // retracting and asserting the same statement in one change keeps the row live
        assertEquals(Integer.valueOf(2), apply(Arrays.asList(stmt("a", "p", "b")), Arrays.asList(stmt("a", "p", "b"))));
        // The row id is unchanged, so the row was kept rather than reinserted.
        assertEquals(row.getId(), live("a", 2).get(0).getId());
        assertEquals(StatementBean.FOR_EVER, live("a", 2).get(0).getVersionTo());

        apply(Collections.<StatementBean>emptyList(), Arrays.asList(stmt("a", "p", "b")));
        assertTrue(live("a", 3).isEmpty());
        // Retracting closes the row at version 3 instead of deleting it.
        assertEquals(Integer.valueOf(3), live("a", null).get(0).getVersionTo());
    }

    @Test
    public void failedConditionsThrowWithTheirReport() {
        final FailedTripleAssertionContext context = null;
        TripleCondition failing = condition("must-hold", "cause-1");
        TripleChanges tc = new TripleChanges();
        // The same condition is added twice, and the evaluator throws for every condition it
        // receives.
        tc.addPreConditions(Arrays.asList(failing, failing));
        IConditionEvaluator evaluator = new IConditionEvaluator() {
            public void execute(TripleCondition condition, Integer writeVersion) {
                throw new InternalAssertionFailure(Collections.singletonList(context));
            }
        };
        try {
            _dao.applyChanges(InternalChanges.wrap(Arrays.asList(stmt("a", "p", "b")),
                Collections.<StatementBean>emptyList(), tc, P1), evaluator);
            fail();
        } catch (ApplyChangesFailure e) {
            ApplyTripleChangesReport report = e.getApplyTripleChangesReport();
            assertTrue(report.isFailure());
            // Nothing had been written before, so the check ran at version 0 for a write at
            // version 1.
            assertEquals(0, report.getAtVersion());
            assertEquals(1, report.getWriteVersion());
            assertEquals(2, report.getFailedAssertionCauses().size()); // every condition ran
            assertEquals("cause-1", report.getFailedAssertionCauses().get(0).getCause());
        }
        assertTrue(live("a", null).isEmpty()); // stopped before any statement was written

        TripleChanges forced = new TripleChanges();
        // A post-condition with this name forces a failure even in an unconditional apply, and the
        // report marks it as a forced failure, not an ordinary one.
        forced.addPostConditions(Arrays.asList(condition("triple.assertion.forceFailure", null)));
        try {
            _dao.applyChangesUnconditionally(InternalChanges.wrap(Arrays.asList(stmt("a", "p", "b")),
                Collections.<StatementBean>emptyList(), forced, P1));
            fail();
        } catch (ApplyChangesFailure e) {
            assertTrue(e.getApplyTripleChangesReport().isForcedFailure());
            assertFalse(e.getApplyTripleChangesReport().isFailure());
        }
    }

    private static TripleCondition condition(String name, Object cause) {
        return new PatternCondition(name, cause, null, null, null, true);
    }

    @Test
    public void refusesAnIncompleteArc() {
        StatementBean arc = stmt("a", "p", "b");
        arc.setObjectType(null);
        try {
            apply(Arrays.asList(arc), Collections.<StatementBean>emptyList());
            fail();
        } catch (IllegalStateException e) {
            // A statement without an object type is refused with an IllegalStateException whose
            // message describes the statement.
            assertTrue(e.getMessage(), e.getMessage().startsWith("The statement Statement("));
        }
    }

    @Test
    public void readsStatementsByPatternVersionAndNamespace() {
        String ontology = BaseOntology.Properties.ONTOLOGY_CURI.toString();
        // Version 1 gives subject a three statements, one of them placing it in the ontology
        // namespace; version 2 adds "d p a" and retracts "a q c".
        apply(Arrays.asList(stmt("a", "p", "b"), stmt("a", "q", "c"), stmt("a", ontology, "http://ex.org/ont")),
            Collections.<StatementBean>emptyList());
        apply(Arrays.asList(stmt("d", "p", "a")), Arrays.asList(stmt("a", "q", "c")));

        // At version 2 the EX namespace with predicate p matches "a p b" and "d p a", so both the
        // list and the count give 2.
        ListStatementPattern byPredicate = new ListStatementPattern(CUri.create(EX), null,
            Arrays.asList(CUri.create(EX + "p")), 2);
        assertEquals(2, _dao.listStatements(byPredicate, P1).size());
        assertEquals(Long.valueOf(2), _dao.countStatements(byPredicate, P1));
        assertEquals(3, live("a", 1).size());
        assertEquals(2, live("a", 2).size());
        // All three statements applied at version 1 fall in the logical namespace of the ontology
        // value.
        assertEquals(3, _dao.statementsInLogicalNamespace(id("http://ex.org/ont"), 1, P1).size());
        assertEquals(1, _dao.listInsertedStatements(2, P1).size());
        // Subject d first appears at version 2; a subject that never appeared gives 0.
        assertEquals(Integer.valueOf(2), _dao.subjectIntroducedAt(CUri.create(EX + "d"), P1).getId());
        assertEquals(Integer.valueOf(0), _dao.subjectIntroducedAt(CUri.create(EX + "none"), P1).getId());

        // Between versions 1 and 2, the net insert is "d p a" and the net delete is "a q c"; an
        // empty version range has no net deletes.
        Set<StatementBean> inserts = _dao.listNetInserts(1, 2, P1);
        assertEquals(1, inserts.size());
        assertEquals(Integer.valueOf(id("d")), inserts.iterator().next().getSubjectId());
        Set<StatementBean> deletes = _dao.listNetDeletes(1, 2, P1);
        assertEquals(1, deletes.size());
        assertEquals(Integer.valueOf(id("q")), deletes.iterator().next().getPredicateId());
        assertTrue(_dao.listNetDeletes(2, 2, P1).isEmpty());
    }

    @Test
    public void revertsToAnEarlierVersion() {
        apply(Arrays.asList(stmt("a", "p", "b")), Collections.<StatementBean>emptyList());
        TripleChanges schemaChange = new TripleChanges();
        schemaChange.setSchemaNamespace(CUri.create(EX));
        _dao.applyChangesUnconditionally(InternalChanges.wrap(Arrays.asList(stmt("c", "p", "d")),
            Arrays.asList(stmt("a", "p", "b")), schemaChange, P1));
        apply(Arrays.asList(stmt("e", "p", "f")), Collections.<StatementBean>emptyList());

        // Versions 1, 2 and 3 exist, so reverting to version 1 writes version 4, restoring "a p b"
        // and removing the statements for c and e.
        assertEquals(Integer.valueOf(4), _dao.revertToVersion(1, P1));
        assertEquals(1, live("a", 4).size());
        assertTrue(live("c", null).isEmpty());
        assertTrue(live("e", null).isEmpty());
        VersionDao versions = _start.getVersionDao();
        assertEquals("system_revert", versions.getVersionRecord(4, P1).getSubmitter());
        assertEquals(2, versions.getVersionRecord(4, P1).getSchemaRevision()); // the revert counts as a schema change
        assertNull(versions.getVersionRecord(2, P1).getSchemaNs());
    }

    @Test
    public void clonesAPartitionOnDerby() {
        checkClone();
    }

    /**
     * The fields are replaced before checkClone runs, so it runs against MariaDB instead of Derby.
     */
    @Test
    public void clonesAPartitionOnMariaDb() {
        _ds = TestDatabases.mariaDb();
        _start = new Bootstrap(_ds, TxModel.SPRING_IN_VM);
        _dao = _start.getStatementDao();
        checkClone();
    }

    private void checkClone() {
        apply(Arrays.asList(stmt("a", "p", "b"), stmt("a", "q", "c")), Collections.<StatementBean>emptyList());
        apply(Collections.<StatementBean>emptyList(), Arrays.asList(stmt("a", "q", "c")));
        // After the retraction, only "a p b" is live; cloning copies that one row into partition 2
        // with a new id and gives partition 2 the current version number 2.
        _dao.clonePartition(P1, 2);
        List<StatementBean> copied = _dao.listStatements(ListStatementPattern.forSubject(null, CUri.create(EX + "a")), 2);
        assertEquals(1, copied.size());
        assertFalse(copied.get(0).getId().equals(live("a", 2).get(0).getId()));
        assertEquals(Integer.valueOf(2), _start.getVersionDao().getCurrentVersionNumber(2));
        try {
            // Cloning a partition onto itself throws IllegalArgumentException, and partition 2
            // still holds exactly its one cloned row.
            _dao.clonePartition(P1, P1);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(1, new JdbcTemplate(_ds).queryForInt("SELECT count(*) FROM w_statement WHERE partition_id = 2"));
        }
    }
}
