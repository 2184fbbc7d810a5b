/*
 * Exercises the model store's instance sessions against a store built on a new in-memory Derby
 * database for every test, since JUnit makes a new instance per test and the field initializers
 * run each time. The @Before ontology commit makes version 1, so each test counts versions up from
 * there. Helpers create or load instances, build expected change operations, and check refusals by
 * exact exception class and message. Tests edit and commit through one session, then read back
 * through new sessions, other modes, pinned versions or queries to see what the store kept.
 */
package com.ibm.ws.fabric.modelstore.session;

import static org.junit.Assert.*;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.changes.RemoveChange;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.wsf.model.IPersisted;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.store.TripleStoreImpl;
import com.ibm.tyto.query.result.ModelQueryResult;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TestDatabases;
import com.ibm.tyto.spi.TxModel;
import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;
import com.ibm.ws.fabric.modelstore.session.impl.LegacyCompatibleImpl;
import com.ibm.ws.fabric.modelstore.session.instances.PersistedImpl;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class SessionTest {

    /**
     * u() prefixes ids that do not start with "http" with this namespace, so "ann" becomes EX +
     * "ann" while NAME, SCORE and KNOWS pass through unchanged.
     */
    private static final String EX = "http://ex.org/s#";
    private static final String NAME = EX + "name", SCORE = EX + "score", KNOWS = EX + "knows";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

    /**
     * TestDatabases.derby() numbers each database it opens, so no store shares rows with another
     * test's.
     */
    private final TripleStoreImpl _store = new Bootstrap(TestDatabases.derby(), TxModel.SPRING_IN_VM).getTripleStore(1);
    private final ModelAccess _access = _store.getFeature(DocumentAccess.class).asModelAccess();

    private static CUri u(String uri) {
        return CUri.create(uri.startsWith("http") ? uri : EX + uri);
    }

    /** name: functional, xsd:string; score: xsd:int; knows: an object property to Person. */
    @Before
    public void ontology() {
        // All five arcs go in one TripleChanges, and the result is expected to be 1; annKnowsBob
        // then expects 2 after one more commit.
        TripleChanges tc = new TripleChanges();
        tc.addInsert(new Arc(u(NAME), OwlTypeUris.RDF_TYPE_CURI, TypedLexicalValue.forUri(OwlTypeUris.OWL_FUNCTIONAL_PROPERTY_CURI)));
        tc.addInsert(new Arc(u(KNOWS), OwlTypeUris.RDF_TYPE_CURI, TypedLexicalValue.forUri(OwlTypeUris.OWL_OBJECT_PROPERTY_CURI)));
        tc.addInsert(new Arc(u(NAME), RdfsConstants.RDFS_RANGE_CURI, TypedLexicalValue.forUri(u(XSD + "string"))));
        tc.addInsert(new Arc(u(SCORE), RdfsConstants.RDFS_RANGE_CURI, TypedLexicalValue.forUri(u(XSD + "int"))));
        tc.addInsert(new Arc(u(KNOWS), RdfsConstants.RDFS_RANGE_CURI, TypedLexicalValue.forUri(u("Person"))));
        assertEquals(1, _store.applyChanges(tc));
    }

    /**
     * Sessions opened here pass -1 as the version, while the first test passes 1 to get a session
     * that does not see ann.
     */
    private InstanceAccess session(SessionMode mode) {
        return _access.createSession(-1, mode, new GenericInterfaceFamily());
    }

    /**
     * The cast to PersistedImpl gives the tests the state flags (creating, dirty, deleting) and
     * the property accessors they assert on.
     */
    private static PersistedImpl create(InstanceAccess session, String id, String type) {
        CreateThingOperation op = session.createCreateOperation(u(id));
        op.setOntType(u(type));
        return (PersistedImpl) op.create();
    }

    private static PersistedImpl load(InstanceAccess session, String id) {
        return (PersistedImpl) session.load(u(id));
    }

    /** ann, named Ann, knows bob; committed at version 2. */
    private InstanceAccess annKnowsBob() {
        // Ann, her name, bob and the knows link all go in one commit, so the store moves from
        // version 1 to exactly 2.
        InstanceAccess session = session(SessionMode.READ_WRITE_SESSION);
        PersistedImpl ann = create(session, "ann", "Person");
        ann.setProperty(NAME, "Ann");
        ann.addProperty(KNOWS, create(session, "bob", "Person"));
        session.commit();
        assertEquals(2, session.getSessionVersion());
        return session;
    }

    /**
     * Operations and property values are compared as sets, so the tests do not depend on their
     * order.
     */
    private static Set<Object> set(Object... values) {
        return new HashSet<Object>(Arrays.asList(values));
    }

    /**
     * The expected operation is compared by equals against those from asModelChanges, so subject,
     * property and typed value must all match.
     */
    private static ChangeOperation op(ChangeOperation op, String subject, String property, TypedLexicalValue value) {
        op.setSubject(u(subject));
        op.setProperty(u(property));
        op.setValue(value);
        return op;
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so a missing refusal is not
     * swallowed by the catch. A subclass of the expected type fails the class check.
     */
    private static void assertRefused(Class<? extends Exception> type, String message, Runnable action) {
        try {
            action.run();
            fail("not refused");
        } catch (Exception e) {
            assertEquals(type, e.getClass());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void editsCommitAndReadBackByTheirProperties() {
        InstanceAccess session = annKnowsBob();
        PersistedImpl ann = load(session, "ann");
        // Adding 3, then 4 and 5 from a list, then removing 4 leaves {3, 5}; the name is replaced,
        // not added to.
        ann.addProperty(URI.create(SCORE), 3);
        ann.addProperty(SCORE, Arrays.asList(4, 5));
        ann.removeProperty(SCORE, 4);
        ann.setProperty(URI.create(NAME), "Anna");
        session.commit();

        PersistedImpl read = load(session(SessionMode.READ_WRITE_SESSION), "ann");
        assertEquals("Anna", read.getProperty(NAME));
        // String or URI keys give plain Java values, while a CUri key gives typed lexical values
        // through getAll or getOne.
        assertEquals(set(3, 5), read.getProperty(URI.create(SCORE)));
        assertTrue(read.getProperty(u(SCORE)).getAll().contains(TypedLexicalValue.create("3", XSD + "int")));
        Set things = (Set) read.getProperty(KNOWS);
        assertEquals(u("bob").asUri(), ((IPersisted) things.iterator().next()).getURI());
        assertEquals(TypedLexicalValue.forUri(u("bob")), read.getProperty(u(KNOWS)).getOne());
        assertTrue(read.hasProperty(NAME, "Anna"));
        assertTrue(read.hasProperty(SCORE, 5));
        assertFalse(read.hasProperty(SCORE, 4));
        // Ann was first committed at version 2 and edited at version 3, so the creation and
        // modification dates are those versions' commit times.
        assertEquals(_store.getVersionInfo(2).getCommitTime(), read.getDateCreated());
        assertEquals(_store.getVersionInfo(3).getCommitTime(), read.getDateModified());
        // A session pinned at version 1 sees only the ontology, so ann does not exist there.
        assertFalse(load(_access.createSession(1, SessionMode.READ_WRITE_SESSION, null), "ann").isExists());
    }

    @Test
    public void deleteCommitsAndEditsAreTrackedRevertedAndListed() {
        InstanceAccess session = session(SessionMode.READ_WRITE_SESSION);
        PersistedImpl ann = create(session, "ann", "Person");
        assertTrue(ann.isCreating() && ann.isExists() && ann.isDirty());
        ann.setProperty(NAME, "Ann");
        session.commit();
        assertFalse(ann.isCreating() || ann.isDirty());
        assertTrue(ann.isExists());

        ann.setProperty(NAME, "Anna");
        ModelChanges changes = session.asModelChanges();
        // The pending change set rests on version 2 and records replacing the name as a remove of
        // "Ann" plus an add of "Anna".
        assertEquals(2, changes.getBasisVersion());
        assertEquals(set(op(new RemoveChange(), "ann", NAME, TypedLexicalValue.forString("Ann")),
            op(new AddChange(), "ann", NAME, TypedLexicalValue.forString("Anna"))), new HashSet<Object>(changes.getOperations()));
        // revert drops only ann's edits; rollback then drops the score added after it, and the
        // commit with nothing pending leaves the store at version 2.
        session.revert(ann);
        assertFalse(ann.isDirty());
        ann.addProperty(SCORE, 1);
        session.rollback();
        assertEquals("Ann", ann.getProperty(NAME));
        assertEquals(set(), ann.getProperty(SCORE));
        session.commit();
        assertEquals(2, _store.getCurrentVersion());

        // After delete and before commit, ann already reports not existing while still dirty and
        // deleting.
        session.delete(ann);
        assertTrue(ann.isDeleting() && ann.isDirty());
        assertFalse(ann.isExists());
        session.commit();
        assertFalse(ann.isDeleting() || ann.isExists());
        assertFalse(load(session(SessionMode.READ_WRITE_SESSION), "ann").isExists());
    }

    @Test
    public void instancesRefuseWhatTheyCannotTake() {
        InstanceAccess session = annKnowsBob();
        PersistedImpl readOnly = load(session(SessionMode.READ_ONLY_SESSION), "ann");
        assertTrue(readOnly.isReadOnly());
        assertRefused(IllegalStateException.class, "The instance PersistedImpl(PersistedObjectImpl(...#ann,...#Person)) is read only.",
            () -> readOnly.setProperty(NAME, "X"));
        // Removing a list as one value is refused, unlike addProperty and setProperty, which take
        // a list as several values.
        PersistedImpl ann = load(session, "ann");
        assertRefused(IllegalArgumentException.class, "A collection cannot be removed as one value.",
            () -> ann.removeProperty(SCORE, Arrays.asList(1)));
        // After delete the instance has no type, so reads are refused with the same text the
        // globalization key yields.
        ann.delete();
        assertRefused(IllegalStateException.class, "The instance has no type: it was deleted, or nothing is stored about it.",
            () -> ann.getProperty(NAME));
        assertEquals("The instance has no type: it was deleted, or nothing is stored about it.", ModelStoreGlobalization
            .getInstance().getTranslations().getMLMessage("modelstore.session.no-type-object-delete-error").toString());
        // Reverting brings ann back as a Person so the session can go on.
        session.revert(ann);

        // Another session stores ann as a Robot at the next version; this session still holds ann
        // as a Person, and its commit with the new cy is expected to be refused with both types in
        // the message.
        InstanceAccess other = session(SessionMode.READ_WRITE_SESSION);
        create(other, "ann", "Robot");
        other.commit();
        create(session, "cy", "Person");
        assertRefused(IllegalStateException.class, "The instance has type " + EX + "Person and cannot take type " + EX + "Robot.",
            session::commit);
    }

    @Test
    public void legacySessionCommitsOnlyAfterSaveOrDelete() {
        // In a legacy session commit writes only instances passed to save or delete: a bare create
        // leaves version 1, save makes 2, a plain edit leaves 2 with changes still pending, and
        // delete makes 3 and clears them.
        InstanceAccess legacy = session(SessionMode.LEGACY_SESSION);
        assertTrue(legacy instanceof LegacyCompatibleImpl);
        PersistedImpl ann = create(legacy, "ann", "Person");
        legacy.commit();
        assertEquals(1, _store.getCurrentVersion());
        legacy.save(ann);
        legacy.commit();
        assertEquals(2, _store.getCurrentVersion());
        ann.setProperty(NAME, "Ann");
        legacy.commit();
        assertEquals(2, _store.getCurrentVersion());
        assertTrue(legacy.hasChanges());
        legacy.delete(ann);
        legacy.commit();
        assertEquals(3, _store.getCurrentVersion());
        assertFalse(legacy.hasChanges() || ann.isExists());
    }

    @Test
    public void sessionQueriesRunAtTheSessionVersion() {
        InstanceAccess session = annKnowsBob();
        // ?_0 is bound by uriParam to bob. The other session then commits cy knowing bob, but this
        // session still reads its own version, so only ann is found.
        ModelQuery knowsBob = session.explicitQuery("knows bob", "select ?s where (?s <" + KNOWS + "> ?_0)");
        knowsBob.uriParam(EX + "bob");
        InstanceAccess other = session(SessionMode.READ_WRITE_SESSION);
        create(other, "cy", "Person").addProperty(KNOWS, load(other, "bob"));
        other.commit();
        PersistedImpl ann = load(session, "ann");
        assertEquals(Arrays.asList(ann), session.find(new Class[] {IPersisted.class}, knowsBob));
        assertEquals(Collections.singletonMap(u("ann"), Collections.singletonMap(u(NAME), set("Ann"))),
            session.findProperties(knowsBob, Collections.singleton(u(NAME))));
        // findAll hands back the very instance the session already holds, not a new copy.
        ModelQueryResult all = session.findAll(knowsBob);
        assertEquals(1, all.size());
        assertSame(ann, all.asThing(0, PersistedImpl.class));
        // The named query "people" is read from named-queries.properties and finds both people; an
        // unknown name is refused.
        assertEquals(set(ann, load(session, "bob")), new HashSet<Object>(session.find(new Class[0], session.namedQuery("people"))));
        assertRefused(IllegalArgumentException.class, "No query named nobody in named-queries.properties.",
            () -> session.namedQuery("nobody"));
        ModelQuery knowsNobody = session.explicitQuery("knows nobody", "select ?s where (?s <" + KNOWS + "> ?_0)");
        knowsNobody.uriParam(EX + "nobody");
        // A query with no matches gives an empty map, not null.
        assertEquals(Collections.emptyMap(), session.findProperties(knowsNobody, Collections.singleton(u(NAME))));
        assertFalse(session.isNamespaceEmpty(URI.create(EX)));
        assertTrue(session.isNamespaceEmpty(URI.create("http://other.org/x#")));
    }

    @Test
    public void loadingAnUnknownIdGivesAnEmptyInstanceThatCreateMakesAnew() {
        InstanceAccess session = session(SessionMode.READ_WRITE_SESSION);
        // An unknown id still yields an instance that neither exists nor is dirty; the session
        // keeps it, so a second load and a later create return the same object, and create adds
        // only the rdf:type change.
        PersistedImpl none = load(session, "none");
        assertFalse(none.isExists() || none.isDirty());
        assertSame(none, load(session, "none"));
        assertFalse(none.isExists());
        assertSame(none, create(session, "none", "Person"));
        assertTrue(none.isCreating());
        assertEquals(u("Person"), none.getType());
        assertEquals(Arrays.asList(op(new AddChange(), "none", OwlTypeUris.RDF_TYPE_CURI.toString(),
            TypedLexicalValue.forUri(u("Person")))), session.asModelChanges().getOperations());
    }

    @Test
    public void setKeepsTheValuesGivenAgainAndNullClears() {
        InstanceAccess session = annKnowsBob();
        PersistedImpl ann = load(session, "ann");
        // Scores {1, 2} are committed first; setting {2, 3} then removes 1 and adds 3 but keeps 2,
        // and setting the name to null removes "Ann".
        ann.addProperty(SCORE, Arrays.asList(1, 2));
        session.commit();
        ann.setProperty(SCORE, Arrays.asList(2, 3));
        ann.setProperty(NAME, null);
        assertNull(ann.getProperty(NAME));
        assertEquals(set(op(new RemoveChange(), "ann", SCORE, TypedLexicalValue.create("1", XSD + "int")),
            op(new AddChange(), "ann", SCORE, TypedLexicalValue.create("3", XSD + "int")),
            op(new RemoveChange(), "ann", NAME, TypedLexicalValue.forString("Ann"))),
            new HashSet<Object>(session.asModelChanges().getOperations()));
    }

    @Test
    public void valuesWithoutRangeTakeTheDatatypeOfTheirClass() {
        InstanceAccess session = annKnowsBob();
        PersistedImpl ann = load(session, "ann");
        // born and height have no rdfs:range, so their datatype comes from the Java class of the
        // value and reads back as the same Date and double. A plain Object has no datatype and is
        // refused.
        ann.setProperty(EX + "born", new Date(0));
        ann.setProperty(EX + "height", 1.5);
        session.commit();
        PersistedImpl read = load(session(SessionMode.READ_WRITE_SESSION), "ann");
        assertEquals(set(new Date(0)), read.getProperty(EX + "born"));
        assertEquals(set(1.5), read.getProperty(EX + "height"));
        assertRefused(IllegalArgumentException.class, "No datatype for java.lang.Object",
            () -> read.addProperty(EX + "odd", new Object()));
        // NAME is declared functional, so after a second name is added the single-value read
        // refuses the two values.
        read.addProperty(NAME, "Second");
        assertRefused(IllegalStateException.class, "The property holds 2 values where one was expected.",
            () -> read.getProperty(NAME));
    }
}
