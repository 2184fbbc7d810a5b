/*
 * Exercises ModelAccessImpl over a triple store that starts with no versions. Each test first
 * writes version 1 through person(), then applies, tests, lists, reverts, loads or queries model
 * changes. After each refused write it checks the store's current version, to show that the
 * failure left no version behind. The access object comes from the store's DocumentAccess feature,
 * so both fields share one store and one version counter.
 */
package com.galvofen.wsf.modelstore.impl;

import static org.junit.Assert.*;

import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.model.ModelException;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.changes.ModifyChange;
import com.galvofen.framework.model.changes.RemoveChange;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.wsf.modelstore.ApplyModelChangesFailure;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.assertions.ModelCondition;
import com.galvofen.wsf.modelstore.changes.ApplyChangesContext;
import com.galvofen.wsf.modelstore.changes.ApplyChangesReport;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TestDatabases;
import com.ibm.tyto.spi.TxModel;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class ModelAccessImplTest {

    /**
     * Namespace that u() puts in front of bare local names.
     */
    private static final String EX = "http://ex.org/m#";
    private static final String XSD_INT = "http://www.w3.org/2001/XMLSchema#int";

    /**
     * JUnit builds one instance per test method, so each test gets its own store object.
     */
    private final TripleStore _store = new Bootstrap(TestDatabases.derby(), TxModel.SPRING_IN_VM).getTripleStore(1);
    private final ModelAccessImpl _access =
        (ModelAccessImpl) _store.getFeature(DocumentAccess.class).asModelAccess();

    /**
     * The rdf:type URI as a string; it contains a colon, so u() passes it through unchanged.
     */
    private static final String TYPE = OwlTypeUris.RDF_TYPE_CURI.toString();

    private static CUri u(String local) {
        // A name containing a colon is taken as a full URI: "age" becomes EX + "age", while TYPE
        // stays as it is.
        return CUri.create(local.contains(":") ? local : EX + local);
    }

    private static TypedLexicalValue integer(int i) {
        // Stored as a lexical form plus the xsd:int datatype, so integer(30) equals any other
        // integer(30) in sets and assertions.
        return TypedLexicalValue.create(String.valueOf(i), XSD_INT);
    }

    /**
     * Generic, so the caller keeps the concrete change type and can call setOldValue on a returned
     * ModifyChange.
     */
    private static <T extends ChangeOperation> T op(T op, String s, String p, TypedLexicalValue value) {
        op.setSubject(u(s));
        op.setProperty(u(p));
        op.setValue(value);
        return op;
    }

    private static ModelChanges changes(ChangeOperation... ops) {
        ModelChanges mc = new ModelChanges();
        // Every change set is submitted as "ann", the name the failure contexts later report as
        // the last user.
        mc.setSubmitter("ann");
        mc.addAllOperations(Arrays.asList(ops));
        return mc;
    }

    /** v1: age is functional; a is a Person, aged 30, tagged x and y. */
    private void person() {
        // Version 1 types age as a functional property, which the listing test relies on when it
        // folds age's remove and add into one ModifyChange.
        assertEquals(1, _access.applyChanges(changes(
            op(new AddChange(), "age", TYPE, TypedLexicalValue.forUri(OwlTypeUris.OWL_FUNCTIONAL_PROPERTY_CURI)),
            op(new AddChange(), "a", TYPE, TypedLexicalValue.forUri(u("Person"))),
            op(new AddChange(), "a", "age", integer(30)),
            op(new AddChange(), "a", "tag", TypedLexicalValue.forString("x")),
            op(new AddChange(), "a", "tag", TypedLexicalValue.forString("y")))));
    }

    @Test
    public void applyChangesGivesTheNewVersionAndReportsWhatStoppedIt() {
        person();
        // A null value makes the change set invalid, and the argument error comes before any
        // write, so the version stays 1.
        ModelChanges invalid = changes(op(new AddChange(), "a", "tag", null));
        try {
            _access.applyChanges(invalid);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals(1, _store.getCurrentVersion());
        }
        ModelChanges blocked = changes(op(new AddChange(), "b", "tag", TypedLexicalValue.forString("z")));
        // Only "no-b", whose last flag is true, is expected among the reported causes below;
        // "hidden" differs from it only in that flag.
        blocked.getPreConditions().add(new ModelCondition("no-b", u("b"), null, null, false, true));
        blocked.getPreConditions().add(new ModelCondition("hidden", u("b"), null, null, false, false));
        // Applied at basis version 1, this writes b's tag y as version 2, so b now exists when the
        // blocked changes are checked.
        assertEquals(2, _access.applyChanges(changes(op(new AddChange(), "b", "tag", TypedLexicalValue.forString("y"))), 1));
        try {
            // Basis 2 matches the current version, so the failure comes from the conditions, not
            // from a version check.
            _access.applyChanges(blocked, 2);
            fail();
        } catch (ApplyModelChangesFailure failure) {
            ApplyChangesReport report = failure.getReport();
            assertTrue(report.isFailure());
            assertEquals(Collections.singleton("no-b"), report.getFailedAssertionCauses().keySet());
            // The cause context names b's tag and the submitter of the version that wrote it.
            ApplyChangesContext context = report.getFailedAssertionCauses().get("no-b").get(0);
            assertEquals(u("b"), context.getInvolvedObject());
            assertEquals(u("tag"), context.getInvolvedProperty());
            assertEquals("ann", context.getLastUser());
            assertEquals(2, _store.getCurrentVersion());
        }
        try {
            // Basis 1 is now stale, so the write is refused with a version mismatch rather than a
            // report.
            _access.applyChanges(changes(op(new AddChange(), "c", "tag", TypedLexicalValue.forString("z"))), 1);
            fail();
        } catch (VersionMismatchException expected) {
            assertEquals(2, _store.getCurrentVersion());
        }
    }

    @Test
    public void testChangesReportsAndLeavesTheStoreUnchanged() {
        person();
        ModelChanges ok = changes(op(new AddChange(), "b", "tag", TypedLexicalValue.forString("z")));
        // Checked against the current version, 1, without writing anything.
        ApplyChangesReport report = _access.testChanges(ok);
        assertFalse(report.isFailure());
        assertEquals(1, report.getAtVersion());
        // A postcondition that c must exist makes the same changes fail the check.
        ok.getPostConditions().add(new ModelCondition("must-c", u("c"), null, null, true, true));
        assertTrue(_access.testChanges(ok).getFailedAssertionCauses().containsKey("must-c"));
        // Neither check advanced the version or stored b.
        assertEquals(1, _store.getCurrentVersion());
        assertTrue(_access.loadRawProperties(1, u("b")).isEmpty());
    }

    @Test
    public void listChangesGroupsBySubjectAndPropertyAndCollapsesFunctionalPairs() {
        person();
        // Sets the functional age to 31; the listing gives it back with 30 as its old value.
        ModifyChange older = op(new ModifyChange(), "a", "age", integer(31));
        assertEquals(2, _access.applyChanges(changes(older,
            op(new RemoveChange(), "a", "tag", TypedLexicalValue.forString("x")),
            op(new AddChange(), "a", "tag", TypedLexicalValue.forString("z")))));
        ModelChanges listed = _access.listChanges(1, 2);
        assertEquals(1, listed.getBasisVersion());
        assertEquals(2, listed.getEndVersion());
        ModifyChange modify = op(new ModifyChange(), "a", "age", integer(31));
        modify.setOldValue(integer(30));
        // Compared as sets, so the order of the listing is not checked.
        assertEquals(new HashSet<ChangeOperation>(Arrays.asList(modify,
            op(new RemoveChange(), "a", "tag", TypedLexicalValue.forString("x")),
            op(new AddChange(), "a", "tag", TypedLexicalValue.forString("z")))),
            new HashSet<ChangeOperation>(listed.getOperations()));

        // Two adds to b's functional age in one version; listing that version cannot pair them
        // into one modify and fails.
        _access.applyChanges(changes(op(new AddChange(), "b", "age", integer(1)), op(new AddChange(), "b", "age", integer(2))));
        try {
            _access.listChanges(2, 3);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("A functional property cannot take two added values"));
        }
    }

    @Test
    public void revertFlushesTheMetadataOfTheVersionsItRewrites() {
        person();
        // Age is functional as version 1 wrote it.
        assertTrue(_access.getMetadataRegistry(-1).getPropertyInfo(u("age")).isFunctional());
        // Version 2 removes the functional type from age.
        _access.applyChanges(changes(
            op(new RemoveChange(), "age", TYPE, TypedLexicalValue.forUri(OwlTypeUris.OWL_FUNCTIONAL_PROPERTY_CURI))));
        assertFalse(_access.getMetadataRegistry(2).getPropertyInfo(u("age")).isFunctional());
        // The revert writes a new version that restores version 1's state; after it, the registry
        // for version 2 reports age as functional again, so metadata held from before the revert
        // is not reused for that version.
        _access.revertToVersion(1);
        assertTrue(_access.getMetadataRegistry(2).getPropertyInfo(u("age")).isFunctional());
        // Reverting keeps a's age at 30 in the current version.
        assertEquals(Collections.singleton(integer(30)), _access.loadRawProperties(_store.getCurrentVersion(), u("a")).get(u("age")));
    }

    @Test
    public void loadsPropertiesDatesAndVersions() {
        person();
        ModelChanges second = changes(op(new AddChange(), "a", "tag", TypedLexicalValue.forString("z")));
        // The submission and changelist ids let version 2 be found again at the end of the test.
        second.setSubmissionId("sub-2");
        second.setChangelistId("cl-2");
        _access.applyChanges(second);

        // Values come back as Java objects: the functional age gives its single value as an
        // Integer, while the tags give a set of strings.
        Map<URI, Object> props = _access.loadProperties(1, u("a").asUri());
        assertEquals(Integer.valueOf(30), props.get(u("age").asUri()));
        assertEquals(new HashSet<Object>(Arrays.asList("x", "y")), props.get(u("tag").asUri()));
        // Read at version 2, the tags include z, which was added there.
        assertEquals(new HashSet<Object>(Arrays.asList("x", "y", "z")),
            _access.loadProperties(2, Collections.singleton(u("a")), Collections.singleton(u("tag"))).get(u("a")).get(u("tag")));
        // Raw properties keep the stored typed values instead of Java objects.
        assertEquals(Collections.singleton(integer(30)), _access.loadRawProperties(2, u("a")).get(u("age")));
        assertEquals(EX + "Person", _access.determineInstanceType(2, EX + "a"));

        // a was typed in version 1, so its created date is that version's commit time even when
        // read at 2; at version 0 it has no type and gives null.
        assertEquals(_store.getVersionInfo(1).getCommitTime(), _access.getCreatedDateForSubject(2, u("a")));
        // The modified date follows the version read: version 2 changed a, while reading at 1
        // gives version 1's time.
        assertEquals(_store.getVersionInfo(2).getCommitTime(), _access.getModifiedDateForSubject(2, u("a").asUri()));
        assertEquals(_store.getVersionInfo(1).getCommitTime(), _access.getModifiedDateForSubject(1, u("a").asUri()));
        assertNull(_access.getCreatedDateForSubject(0, u("a")));
        // The range 1 to 2 includes both ends, so it gives two entries.
        assertEquals(2, _access.getVersionInfo(1, 2).size());
        assertEquals(2, _access.findVersionForSubmission("sub-2").getVersionNumber());
        assertEquals(2, _access.findVersionForChangeList("cl-2").getVersionNumber());
    }

    @Test
    public void findConvertsFirstColumnsAndWrapsFailures() {
        person();
        SubsetSpecification ages = new SubsetSpecification();
        ages.setRdqlQuery("select ?v where (?s <" + EX + "age> ?v)");
        // Rows convert to the requested class: the xsd:int ages come back as Integer, and asking
        // for String gives nothing.
        assertEquals(Arrays.asList(30), _access.find(Integer.class, "ages", ages));
        assertEquals(Collections.emptyList(), _access.find(String.class, "ages", ages));
        SubsetSpecification typed = new SubsetSpecification();
        typed.setRdqlQuery("select ?s, ?t where (?s <" + TYPE + "> ?t)");
        // Only the first column, ?s, is returned: the typed subjects a and age.
        assertEquals(new HashSet<Object>(Arrays.asList(u("a"), u("age"))), new HashSet<Object>(_access.find(CUri.class, "q", typed)));
        assertEquals(Arrays.asList(u("a").asUri()), _access.find(URI.class, "q", taggedSubjects()));
        assertEquals(Arrays.asList(TypedLexicalValue.forUri(u("a"))), _access.find(TypedLexicalValue.class, "q", taggedSubjects()));
        assertEquals(2, _access.findAll(typed).size());

        TripleQuery query = new TripleQuery();
        // The predicate is fixed to the tag URI, so the query returns a's tag values.
        query.arc("s", "p", "v").getPredicate().setExact(TypedLexicalValue.XSD_ANY_URI, EX + "tag");
        query.addResult("v");
        assertEquals(new HashSet<Object>(Arrays.asList("x", "y")), new HashSet<Object>(_access.runPrerequisiteQuery(String.class, query)));

        // ?_0 is filled by the uriParam below; no subject has that URI as a tag, so nothing is
        // found.
        ModelQuery byTag = _access.explicitQuery("tagged", "select ?s where (?s <" + EX + "tag> ?_0)");
        byTag.uriParam(EX + "nothing");
        assertTrue(_access.find(String.class, byTag).isEmpty());
        SubsetSpecification broken = new SubsetSpecification();
        // RDQL that cannot be parsed is wrapped in a ModelException naming the requested class and
        // the query text.
        broken.setRdqlQuery("select nothing");
        try {
            _access.find(String.class, "broken", broken);
            fail();
        } catch (ModelException expected) {
            assertEquals("The query for java.lang.String failed: select nothing", expected.getMessage());
        }
    }

    private static SubsetSpecification taggedSubjects() {
        SubsetSpecification spec = new SubsetSpecification();
        spec.setRdqlQuery("select ?s where (?s <" + EX + "tag> ?v)");
        return spec;
    }

    @Test
    public void applyObjectChangesReportsAStaleVersion() {
        person();
        // Applied at basis 1, this writes version 2.
        assertEquals(2, _access.applyObjectChanges(changes(op(new AddChange(), "b", "tag", TypedLexicalValue.forString("z"))), 1));
        try {
            // Unlike applyChanges, a stale basis here comes back as a failure report at version 2,
            // whose cause key is the VersionMismatchException itself.
            _access.applyObjectChanges(changes(op(new AddChange(), "c", "tag", TypedLexicalValue.forString("z"))), 1);
            fail();
        } catch (ApplyModelChangesFailure failure) {
            assertEquals(2, failure.getReport().getAtVersion());
            assertTrue(failure.getReport().getFailedAssertionCauses().keySet().iterator().next() instanceof VersionMismatchException);
        }
    }
}
