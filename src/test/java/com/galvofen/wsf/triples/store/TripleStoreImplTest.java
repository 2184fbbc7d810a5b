/*
 * Drives TripleStoreImpl directly on a test database. twoVersions() writes versions 1 and 2. The
 * tests then check versioned writes with basis checks and pattern conditions, dry runs through
 * testChanges, change listings, version metadata, reverts, statement lookups, triple and RDQL
 * queries, and per-partition counters. A statement carries the version it was added in and, once
 * deleted, the version it ended at, and the queries constrain these through start and end ranges.
 * checkQueries runs the same query checks on a second database.
 */
package com.galvofen.wsf.triples.store;

import static org.junit.Assert.*;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.VersionInfo;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.FailedTripleAssertionContext;
import com.galvofen.wsf.triples.assertions.PatternCondition;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.ibm.tyto.counter.Counter;
import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.RangeConstraint;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TestDatabases;
import com.ibm.tyto.spi.TxModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

public class TripleStoreImplTest {

    private static final String EX = "http://ex.org/t#";
    /**
     * Datatype of URI values, used to fix query nodes to exact URIs.
     */
    private static final String URI = TypedLexicalValue.XSD_ANY_URI;

    /**
     * Kept so that a second Bootstrap can reopen the same database in the counter test.
     */
    private final DataSource _ds = TestDatabases.derby();
    /**
     * Also hands out the store of partition 2 in the counter test.
     */
    private final Bootstrap _start = new Bootstrap(_ds, TxModel.SPRING_IN_VM);
    private final TripleStoreImpl _store = _start.getTripleStore(1);

    private static CUri u(String local) {
        return CUri.create(EX + local);
    }

    private static Arc arc(String s, String p, String o) {
        // The object is a URI-typed value, so the arc links two resources; literal() stores a
        // plain string instead.
        return new Arc(u(s), u(p), TypedLexicalValue.forUri(u(o)));
    }

    private static Arc literal(String s, String p, String text) {
        return new Arc(u(s), u(p), TypedLexicalValue.forString(text));
    }

    private static TripleChanges changes(String submission, List<Arc> inserts, List<Arc> deletes) {
        TripleChanges tc = new TripleChanges();
        tc.setSubmitter("ann");
        tc.setSubmissionId(submission);
        // The changelist id is the submission id with a cl- prefix, e.g. cl-s2, which
        // findVersionForChangeList looks up later.
        tc.setChangelistId("cl-" + submission);
        inserts.forEach(tc::addInsert);
        deletes.forEach(tc::addDelete);
        return tc;
    }

    /** v1: a knows b, a name "Ann"; v2: a knows c, b knows c, a no longer knows b. */
    private void twoVersions() {
        assertEquals(1, _store.applyChanges(changes("s1", Arrays.asList(arc("a", "knows", "b"),
            literal("a", "name", "Ann")), Collections.<Arc>emptyList())));
        // Version 2 both adds and deletes, so a knows b is live only in version 1.
        assertEquals(2, _store.applyChanges(changes("s2", Arrays.asList(arc("a", "knows", "c"), arc("b", "knows", "c")),
            Arrays.asList(arc("a", "knows", "b")))));
    }

    private static PatternCondition mustNotKnow(String s, String o) {
        // The last argument false means the pattern s knows o must not hold, so the condition
        // fails while that arc is live.
        return new PatternCondition("no-" + o, "cause:" + o, u(s), u("knows"), TypedLexicalValue.forUri(u(o)), false);
    }

    @Test
    public void appliesChangesAtVersionsAndRefusesStaleOrFailingOnes() {
        twoVersions();
        // Basis 2 is the current version, so this writes version 3.
        assertEquals(3, _store.applyChanges(changes("s3", Arrays.asList(arc("c", "knows", "a")),
            Collections.<Arc>emptyList()), 2).getVersionNumber());
        try {
            // Basis 2 is now stale, so the store refuses with a version mismatch and stays at 3.
            _store.applyChanges(changes("s4", Arrays.asList(arc("c", "knows", "b")), Collections.<Arc>emptyList()), 2);
            fail();
        } catch (VersionMismatchException expected) {
            assertEquals(3, _store.getCurrentVersion());
        }
        TripleChanges failing = changes("s5", Arrays.asList(arc("d", "knows", "e")), Collections.<Arc>emptyList());
        // a knows c is live at version 3, so this must-not-hold precondition fails.
        failing.addPreConditions(Arrays.asList(mustNotKnow("a", "c")));
        try {
            _store.applyChanges(failing);
            fail();
        } catch (ApplyChangesFailure e) {
            FailedTripleAssertionContext context = e.getApplyTripleChangesReport().getFailedAssertionCauses().get(0).getContext();
            assertEquals(u("a"), context.getInvolvedSubject());
            assertEquals(u("knows"), context.getInvolvedProperty());
            // The context names version 2, where a knows c was added, and that version's
            // submitter.
            assertEquals(2, context.getInvolvedVersionFrom());
            assertEquals("ann", context.getLastUser());
        }
        assertEquals(3, _store.getCurrentVersion()); // the failed write left no version behind
        assertTrue(_store.allStatementsForSubject(3, u("d")).isEmpty());
        // a value first stored by the failed write is stored again by the next one
        assertEquals(4, _store.applyChanges(changes("s6", Arrays.asList(arc("d", "knows", "e")),
            Collections.<Arc>emptyList())));
        // Exactly one statement for d at version 4: d knows e appears once.
        assertEquals(1, _store.allStatementsForSubject(4, u("d")).size());
    }

    @Test
    public void conditionsCheckPatternsAtTheWriteVersion() {
        twoVersions();
        TripleChanges tc = changes("s3", Arrays.asList(arc("e", "knows", "a")), Collections.<Arc>emptyList());
        // must hold: a knows c (true); must not hold: a knows b (retracted at 2); must hold: e knows a (post)
        tc.addPreConditions(Arrays.asList(new PatternCondition("has-c", null, u("a"), u("knows"),
            TypedLexicalValue.forUri(u("c")), true), mustNotKnow("a", "b")));
        tc.addPostConditions(Arrays.asList(new PatternCondition("e-knows", null, u("e"), null, null, true)));
        // All three conditions hold, so the write becomes version 3; the postcondition is checked
        // with e knows a in place.
        assertEquals(3, _store.applyChanges(tc));

        TripleChanges missing = changes("s4", Collections.<Arc>emptyList(), Collections.<Arc>emptyList());
        // The pattern's object was never stored and the pattern must hold, so the check fails.
        missing.addPreConditions(Arrays.asList(new PatternCondition("has-z", "z", u("a"), u("knows"),
            TypedLexicalValue.forUri(u("never-stored")), true)));
        // A dry run: the failure comes back as a report rather than an exception.
        ApplyTripleChangesReport report = _store.testChanges(missing);
        assertTrue(report.isFailure());
        FailedTripleAssertionContext context = report.getFailedAssertionCauses().get(0).getContext();
        assertEquals(4, context.getInvolvedVersionFrom()); // named at the write version
        assertEquals("ann", context.getLastUser());
    }

    @Test
    public void testChangesReportsAndLeavesTheStoreUnchanged() {
        twoVersions();
        ApplyTripleChangesReport ok = _store.testChanges(changes("t", Arrays.asList(arc("x", "knows", "y")),
            Collections.<Arc>emptyList()));
        assertFalse(ok.isFailure());
        // The at version is the current one, 2; the write version is the one a real apply would
        // take, 3.
        assertEquals(2, ok.getAtVersion());
        assertEquals(3, ok.getWriteVersion());
        TripleChanges failing = changes("t2", Collections.<Arc>emptyList(), Collections.<Arc>emptyList());
        failing.addPreConditions(Arrays.asList(mustNotKnow("a", "c")));
        assertTrue(_store.testChanges(failing).isFailure());
        // Neither dry run advanced the version, stored x or recorded the submission id t.
        assertEquals(2, _store.getCurrentVersion());
        assertTrue(_store.allStatementsForSubject(3, u("x")).isEmpty());
        assertNull(_store.findVersionForSubmission("t"));
        // A real apply then takes version 3, the number the dry run reported.
        assertEquals(3, _store.applyChanges(changes("s3", Arrays.asList(arc("x", "knows", "y")), Collections.<Arc>emptyList())));
        assertEquals(1, _store.allStatementsForSubject(3, u("x")).size());
    }

    @Test
    public void listsChangesAndVersionsAndReverts() {
        twoVersions();
        // Listing 1 to 2 gives version 2's two inserts and its delete of a knows b.
        TripleChanges listed = _store.listChanges(1, 2);
        assertEquals(new HashSet<Arc>(Arrays.asList(arc("a", "knows", "c"), arc("b", "knows", "c"))),
            new HashSet<Arc>(listed.getInserts()));
        assertEquals(Arrays.asList(arc("a", "knows", "b")), new ArrayList<Arc>(listed.getDeletes()));
        assertEquals(2, listed.getEndVersion());

        assertEquals(2, _store.getCurrentVersion());
        assertNotNull(_store.getVersionInfo(1).getCommitTime());
        List<?> infos = _store.getVersionInfo(0, 2, false);
        // The range 0 to 2 includes both ends, so it gives three entries, the last of them version
        // 2.
        assertEquals(3, infos.size());
        assertEquals(2, ((VersionInfo) infos.get(2)).getVersionNumber());
        assertEquals(1, _store.findVersionForSubmission("s1").getVersionNumber());
        assertEquals(2, _store.findVersionForChangeList("cl-s2").getVersionNumber());

        // The revert writes a new version 3 that restores version 1's state, rather than removing
        // version 2.
        _store.revertToVersion(1);
        assertEquals(3, _store.getCurrentVersion());
        assertEquals(2, _store.allStatementsForSubject(3, u("a")).size()); // a knows b, a name
        // b knows c came from version 2, so it is gone at version 3.
        assertTrue(_store.allStatementsForSubject(3, u("b")).isEmpty());
    }

    @Test
    public void listsStatementsOfSubjectsWithTheirVersions() {
        twoVersions();
        // At version 1, a has knows b and its name.
        assertEquals(2, _store.allStatementsForSubject(1, u("a")).size());
        List<?> all = _store.allStatementsForSubjectIncludingRemoved(u("a"));
        // Counting removed statements, a has three arcs ever stored: knows b, name and knows c.
        assertEquals(3, all.size());
        for (Object o : all) {
            Statement statement = (Statement) o;
            if (statement.asArc().equals(arc("a", "knows", "b"))) {
                assertEquals(1, statement.getVersionFrom().getVersionNumber());
                assertEquals(2, statement.getVersionTo().getVersionNumber());
            }
        }
        // Filtered to knows at version 2, this leaves a knows c and b knows c, both with object c.
        List<Statement> filtered = _store.filteredStatementsForSubjects(2, Arrays.asList(u("a"), u("b")),
            Arrays.asList(u("knows")));
        assertEquals(2, filtered.size());
        assertEquals(TypedLexicalValue.forUri(u("c")), filtered.get(0).asArc().getObject());
    }

    @Test
    public void runsTripleQueries() {
        twoVersions();
        checkQueries(_store);
    }

    @Test
    public void runsTripleQueriesOnMariaDb() {
        // The same two versions written on another database, followed by the same query checks.
        TripleStoreImpl store = new Bootstrap(TestDatabases.mariaDb(), TxModel.SPRING_IN_VM).getTripleStore(1);
        store.applyChanges(changes("s1", Arrays.asList(arc("a", "knows", "b"), literal("a", "name", "Ann")),
            Collections.<Arc>emptyList()));
        store.applyChanges(changes("s2", Arrays.asList(arc("a", "knows", "c"), arc("b", "knows", "c")),
            Arrays.asList(arc("a", "knows", "b"))));
        checkQueries(store);
    }

    /**
     * Expects a store holding exactly the data of twoVersions(); every count below depends on that
     * content.
     */
    private static void checkQueries(TripleStoreImpl store) {
        // ?x knows ?y, and ?y knows c by the same predicate symbol ?k
        TripleQuery join = new TripleQuery();
        // Both arcs share ?k, so the predicate fixed on the first arc also binds the second.
        QueryArc first = join.arc("?x", "?k", "?y");
        QueryArc second = join.arc("?y", "?k", "?z");
        first.getPredicate().setExact(URI, u("knows"));
        second.getObject().setExact(URI, u("c"));
        join.addResult(first.getSubject());
        join.addResult("?y");
        TripleResultSet any = store.resultsForQuery(join);
        assertEquals(1, any.size()); // a knows b (any version), b knows c
        assertTrue(any.next());
        // Result columns are numbered from 1, and getAs converts the value to the requested class.
        assertEquals(u("a"), any.getAs(1, CUri.class));
        assertEquals(EX + "b", any.getAs(2, String.class));
        // Limiting the first arc to version 2 drops a knows b, which ended there, so the join is
        // empty.
        first.setEffectiveAt(2);
        assertEquals(0, store.resultsForQuery(join).size());

        TripleQuery names = new TripleQuery();
        QueryArc name = names.arc("?s", "?p", "?o");
        // The unknown subject simply matches nothing.
        name.getSubject().setConstraint(new OneOfConstraint(URI, EX + "a", EX + "b", EX + "unknown"));
        // An end after 2 keeps only arcs still live after version 2: a's name, a knows c and b
        // knows c, whose objects are Ann and c.
        RangeConstraint.GREATER_THAN.restrict(name.getEndConstraint(), 2);
        names.addResult(name.getObject());
        assertEquals(new HashSet<String>(Arrays.asList("Ann", EX + "c")), store.resultsForQuery(names).lexicalSet(1));

        TripleQuery ended = new TripleQuery();
        QueryArc endedArc = ended.arc("?s", "?p", "?o");
        // Arcs that started at 1 or later and ended by 2: only a knows b, with object b.
        RangeConstraint.GREATER_EQUAL.restrict(endedArc.getStartConstraint(), 1);
        RangeConstraint.LESS_EQUAL.restrict(endedArc.getEndConstraint(), 2);
        ended.addResult("?o");
        TripleQuery added = new TripleQuery();
        QueryArc addedArc = added.arc("?s", "?p", "?o");
        // Arcs that started after 1: a knows c and b knows c, both with object c; the union lists
        // b, then c only once.
        RangeConstraint.GREATER_THAN.restrict(addedArc.getStartConstraint(), 1);
        added.addResult("?o");
        List<CUri> objects = store.resultsForQuery(ended.union(added)).listAs(1, CUri.class);
        assertEquals(Arrays.asList(u("b"), u("c")), objects);

        TripleQuery unknown = new TripleQuery();
        // An exact URI that was never stored gives no rows rather than an error.
        unknown.arc("?s", "?p", "?o").getObject().setExact(URI, u("never-stored"));
        unknown.addResult("?s");
        assertEquals(0, store.resultsForQuery(unknown).size());

        SubsetSpecification spec = new SubsetSpecification();
        // The same triple query wrapped in a SubsetSpecification gives the same two rows.
        spec.setTripleQuery(names);
        assertEquals(2, store.resultsForQuery(spec).size());
    }

    @Test
    public void runsRdqlWithParameters() {
        twoVersions();
        SubsetSpecification who = new SubsetSpecification();
        // ?_0 is bound to the first parameter added, here c.
        who.setRdqlQuery("SELECT ?s WHERE (?s, <" + EX + "knows>, ?_0)");
        who.addParameter(u("c"));
        // At the current version, a and b both know c.
        assertEquals(2, _store.resultsForQuery(who).size());
        assertEquals(EX + "a", ((Object[]) _store.allStatementsForQuery(who).get(0))[0]);
        // At version 1, nobody knows c yet.
        who.setVersion(1);
        assertTrue(_store.resultsForQuery(who).isEmpty());

        SubsetSpecification names = new SubsetSpecification();
        names.setRdqlQuery("select ?n where (?_0 <" + EX + "name> ?n)");
        names.addParameter(u("a"));
        // allStatementsForQuery gives rows as Object arrays of lexical strings, while
        // resultsForQuery gives typed values.
        assertEquals("Ann", ((Object[]) _store.allStatementsForQuery(names).get(0))[0]);
        assertEquals(TypedLexicalValue.forString("Ann"), _store.resultsForQuery(names).get(0)[0]);
    }

    @Test
    public void countersCountPerNameAndPartitionAcrossRestarts() {
        Counter one = _store.getFeature(Counter.class);
        Counter two = _start.getTripleStore(2).getFeature(Counter.class);
        // Counters start at 1 and count separately for each name.
        assertEquals(1, one.getNextId("ChangeSet-PublicID-{0}"));
        assertEquals(2, one.getNextId("ChangeSet-PublicID-{0}"));
        assertEquals(1, one.getNextId("other"));
        // Partition 2 keeps its own count for the same name.
        assertEquals(1, two.getNextId("ChangeSet-PublicID-{0}"));
        // A new Bootstrap on the same data source continues partition 1's count at 3, so counts
        // survive the restart.
        Counter restarted = new Bootstrap(_ds, TxModel.SPRING_IN_VM).getTripleStore(1).getFeature(Counter.class);
        assertEquals(3, restarted.getNextId("ChangeSet-PublicID-{0}"));
    }
}
