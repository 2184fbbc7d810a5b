/*
 * Tests governed commits on a working triple store (partition 1) whose published content is copied
 * to a runtime store (partition 2). A session edits documents and their parts. governedCommit
 * groups the edits under each top-level object into a draft change set, and a later commit either
 * joins that draft or is refused. GovernedAccess moves a change set through submit, approve and
 * publish, and the tests then compare the runtime content with the working content. The conflict
 * tests open a stale session, commit a newer change from another session, and expect the stale
 * commit to fail with exactly one conflict detail while the working version stays put.
 */
package com.ibm.tyto.journal;

import static org.junit.Assert.*;

import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.impl.ModelAccessImpl;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.store.TripleStoreImpl;
import com.ibm.tyto.governance.Change.ChangeType;
import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.ChangeSet.Status;
import com.ibm.tyto.governance.GovernedAccess;
import com.ibm.tyto.governance.ObjectChange;
import com.ibm.tyto.governance.conflicts.ChangeSetSpanningException;
import com.ibm.tyto.governance.conflicts.ConflictDetails;
import com.ibm.tyto.governance.conflicts.EditConflictException;
import com.ibm.tyto.governance.conflicts.IsolationRequiredException;
import com.ibm.tyto.governance.conflicts.PendingChangesException;
import com.ibm.tyto.governance.conflicts.RequiredChangeSetException;
import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TestDatabases;
import com.ibm.tyto.spi.TxModel;
import com.ibm.websphere.repository.base.BaseOntology;
import com.ibm.ws.fabric.modelstore.session.instances.PersistedImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class JournalTest {

    private static final String EX = "http://ex.org/j#";
    /**
     * DOC and PART are instance types, REFERS is the link between objects that the ontology method
     * declares, and ONT is the ontology URI that each document names.
     */
    private static final CUri DOC = u("Doc"), PART = u("Part"), REFERS = u("refersTo"), ONT = u("ontology");
    private static final String LABEL = RdfsConstants.RDFS_LABEL_CURI.toString();
    /**
     * Parts set this property to their document, and that ties them to the document's object
     * change.
     */
    private static final String TLP = BaseOntology.Properties.TOP_LEVEL_PARENT_CURI.toString();

    private final Bootstrap _start = new Bootstrap(TestDatabases.derby(), TxModel.SPRING_IN_VM);
    private final TripleStoreImpl _working = _start.getTripleStore(1);
    private final TripleStoreImpl _runtime = _start.getTripleStore(2);
    /**
     * The same GovernedAccess is given both stores and is used to read, submit, approve and
     * publish change sets.
     */
    private final GovernedAccess _governed = new GovernedAccess(_working, _runtime);

    private static CUri u(String local) {
        return CUri.create(EX + local);
    }

    /** refersTo is an object property; documents name their ontology. */
    @Before
    public void ontology() {
        TripleChanges tc = new TripleChanges();
        tc.addInsert(new Arc(REFERS, OwlTypeUris.RDF_TYPE_CURI, TypedLexicalValue.forUri(OwlTypeUris.OWL_OBJECT_PROPERTY_CURI)));
        // applyChanges returns the number of arcs it applied: here one rdf:type arc.
        assertEquals(1, _working.applyChanges(tc));
    }

    /**
     * Each call opens a separate read-write session, so two sessions opened one after the other
     * can hold edits that conflict.
     */
    private InstanceAccess session() {
        return _working.getFeature(DocumentAccess.class).asModelAccess()
            .createSession(-1, SessionMode.READ_WRITE_SESSION, new GenericInterfaceFamily());
    }

    private static PersistedImpl create(InstanceAccess session, String id, CUri type) {
        CreateThingOperation op = session.createCreateOperation(u(id));
        op.setOntType(type);
        // The new instance is cast so the tests can set properties on it directly.
        return (PersistedImpl) op.create();
    }

    private static PersistedImpl load(InstanceAccess session, String id) {
        return (PersistedImpl) session.load(u(id));
    }

    private static GovernedCommitInfo info(String user, String changeSetId, boolean autoPublish) {
        GovernedCommitInfo info = new GovernedCommitInfo();
        info.setUser(user);
        info.setChangeSetId(changeSetId);
        info.setAutoPublish(autoPublish);
        return info;
    }

    /** A document with two parts, committed governed by ann. @return its change set's id */
    private String documentWithParts(String doc, boolean autoPublish) {
        InstanceAccess session = session();
        PersistedImpl document = create(session, doc, DOC);
        // The label is a plain literal tagged "root", and the object change later stores only its
        // lexical form "The doc".
        document.setProperty(LABEL, TypedLexicalValue.createPlain("The " + doc, "root"));
        document.setProperty(BaseOntology.Properties.ONTOLOGY_CURI.toString(), ONT.asUri());
        // Setting the top-level parent makes each part belong to the document, which is why only
        // the document appears as an object change.
        create(session, doc + "-1", PART).setProperty(TLP, document);
        create(session, doc + "-2", PART).setProperty(TLP, document);
        // A null change set id leaves the choice of change set to governedCommit, and the returned
        // info names the one it used.
        return session.governedCommit(info("ann", null, autoPublish)).getChangeSetId();
    }

    private Set<TypedLexicalValue> stored(String id, CUri property) {
        ModelAccessImpl access = (ModelAccessImpl) _working.getFeature(DocumentAccess.class);
        // Reads the stored values of one property of any subject, including change set and object
        // change records, at the working store's current version.
        return access.loadRawProperties(_working.getCurrentVersion(), CUri.create(id)).get(property);
    }

    /**
     * Collects every arc of the named subjects at each store's own current version, so the two
     * stores can be compared as sets.
     */
    private static Set<Arc> content(TripleStore store, String... subjects) {
        Set<Arc> arcs = new HashSet<Arc>();
        for (String subject : subjects) {
            for (Statement statement : store.allStatementsForSubject(store.getCurrentVersion(), u(subject))) {
                arcs.add(statement.asArc());
            }
        }
        return arcs;
    }

    @Test
    public void governedCommitPutsATopLevelObjectAndItsChildrenInOneDraft() {
        String id = documentWithParts("doc", false);
        ChangeSet changeSet = _governed.loadById(id);
        assertEquals(Status.DRAFT, changeSet.getCurrentState());
        // In a fresh database the first change set gets public id "1".
        assertEquals("1", changeSet.getPublicId());
        assertEquals("Unnamed change set", changeSet.getLabel());
        assertEquals("ann", changeSet.getCreatedBy());
        assertEquals(Collections.singleton("ann"), strings(stored(id, ChangeSetOntology.MODIFIED_BY_PROPERTY)));
        assertEquals(Collections.singleton(u("doc")), changeSet.getObjectChanges().keySet());
        ObjectChange change = changeSet.getObjectChanges().get(u("doc"));
        assertEquals(ChangeType.ADD, change.getChangeType());
        assertEquals(Collections.singleton("The doc"), strings(stored(change.getId(), RdfsConstants.RDFS_LABEL_CURI)));
        assertEquals(Collections.singleton(DOC.toString()), strings(stored(change.getId(), ChangeSetOntology.TYPE_CURI_PROPERTY)));
        assertEquals(Collections.singleton(ONT), change.getAffectedOntologies());
        // Only one commit has gone into this object change so far.
        assertEquals(1, change.getTracksChangesIn().size());

        _governed.submit(id);
        _governed.approve(id);
        _governed.publish(id);
        assertEquals(content(_working, "doc", "doc-1", "doc-2"), content(_runtime, "doc", "doc-1", "doc-2"));
        // Seven inserts fit the three arcs set on doc (type, label, ontology) plus two on each
        // part (type, top-level parent).
        assertEquals(7, _runtime.listChanges(0, _runtime.getCurrentVersion()).getInserts().size());
    }

    private static Set<String> strings(Set<TypedLexicalValue> values) {
        Set<String> strings = new HashSet<String>();
        for (TypedLexicalValue value : values) {
            strings.add(value.getLexicalForm());
        }
        return strings;
    }

    @Test
    public void aSecondCommitJoinsTheDraftAndCancelsWhatItUndoes() {
        String id = documentWithParts("doc", false);
        InstanceAccess session = session();
        load(session, "doc").setProperty(LABEL, "Renamed");
        session.delete(load(session, "doc-2"));
        create(session, "other", DOC);
        load(session, "doc").addProperty(REFERS.toString(), load(session, "other"));
        // bob's commit with no id lands in ann's draft because doc already belongs to it, and the
        // new object other joins that same change set.
        assertEquals(id, session.governedCommit(info("bob", null, false)).getChangeSetId());

        assertEquals(Collections.singletonList(id), _governed.getActiveChangeSets());
        ChangeSet changeSet = _governed.loadById(id);
        assertEquals(new HashSet<CUri>(Arrays.asList(u("doc"), u("other"))), changeSet.getObjectChanges().keySet());
        ObjectChange change = changeSet.getObjectChanges().get(u("doc"));
        // The object change for doc now tracks both commits.
        assertEquals(2, change.getTracksChangesIn().size());
        // The refersTo link from doc to other makes doc's object change depend on other's object
        // change.
        assertEquals(Collections.singleton(changeSet.getObjectChanges().get(u("other")).getId()),
            strings(stored(change.getId(), ChangeSetOntology.DEPENDS_ON_PROPERTY)));

        _governed.submit(id);
        _governed.approveAndPublish(id);
        // doc-2 was added and then deleted inside one draft, so it never reaches the runtime
        // store.
        assertTrue(content(_runtime, "doc-2").isEmpty());
        assertEquals(content(_working, "doc", "doc-1", "other"), content(_runtime, "doc", "doc-1", "other"));
    }

    /**
     * Runs a commit that must fail with exactly the given exception class and returns that
     * exception for further checks; the finally block checks that the working store's version did
     * not move, so a refused commit wrote nothing.
     */
    private RuntimeException assertRefused(Class<? extends RuntimeException> type, Runnable commit) {
        long version = _working.getCurrentVersion();
        try {
            commit.run();
            fail("not refused");
            // Never reached after fail, but the compiler needs a return on this path.
            return null;
        } catch (RuntimeException e) {
            assertEquals(type, e.getClass());
            return e;
        } finally {
            assertEquals(version, _working.getCurrentVersion());
        }
    }

    /**
     * Builds a commit that relabels doc and any further documents, under the given change set id,
     * or under a choice left to governedCommit when the id is null.
     */
    private Runnable relabel(String doc, String changeSetId, String... more) {
        return () -> {
            InstanceAccess session = session();
            load(session, doc).setProperty(LABEL, "Relabelled");
            for (String other : more) {
                load(session, other).setProperty(LABEL, "Relabelled");
            }
            session.governedCommit(info("ann", changeSetId, false));
        };
    }

    @Test
    public void commitsThatCrossChangeSetsAreRefused() {
        String first = documentWithParts("a", false);
        String second = documentWithParts("b", false);
        // a and b sit in different drafts, so a single commit that touches both would span two
        // change sets.
        assertRefused(ChangeSetSpanningException.class, relabel("a", null, "b"));
        // The edit to a belongs to the first draft, so naming the second draft is refused.
        assertRefused(RequiredChangeSetException.class, relabel("a", second));
        InstanceAccess session = session();
        load(session, "a").setProperty(LABEL, "Submitted");
        ModelChanges changes = session.asModelChanges();
        // With an external submission id set on the changes, a governed commit run directly
        // through the AugmentationProcessor is refused as needing isolation.
        changes.setSubmissionId("external-1");
        JournalAccessImpl journal = (JournalAccessImpl) _working.getFeature(JournalAccess.class);
        assertRefused(IsolationRequiredException.class,
            () -> new AugmentationProcessor(journal, session, changes).governedCommit(info("ann", null, false)));

        // Once first is submitted, neither a new edit to a nor an edit to b that names first is
        // accepted.
        _governed.submit(first);
        assertRefused(PendingChangesException.class, relabel("a", null));
        assertRefused(PendingChangesException.class, relabel("b", first));
    }

    /**
     * The stale commit must fail with one conflict of the given type, reported against the given
     * top-level object.
     */
    private void assertConflict(ConflictDetails.ConflictType type, CUri tlo, Runnable staleCommit) {
        EditConflictException e = (EditConflictException) assertRefused(EditConflictException.class, staleCommit);
        assertEquals(1, e.getConflictDetails().size());
        assertEquals(type, e.getConflictDetails().get(0).getConflictType());
        assertEquals(tlo, e.getConflictDetails().get(0).getTopLevelObject());
    }

    @Test
    public void editsAgainstANewerTipConflict() {
        // Both documents are auto-published, so each scenario starts with no open draft that could
        // join or refuse the commits.
        documentWithParts("a", true);
        documentWithParts("b", true);
        InstanceAccess stale = session();
        load(stale, "a").setProperty(LABEL, "Stale");
        relabel("a", null).run();
        // stale read a before relabel committed a newer version of it, so stale's plain commit
        // conflicts.
        assertConflict(ConflictDetails.ConflictType.MODIFIED_SINCE_BASIS, u("a"), stale::commit);

        stale = session();
        stale.delete(load(stale, "b"));
        InstanceAccess referrer = session();
        load(referrer, "a").addProperty(REFERS.toString(), load(referrer, "b"));
        referrer.governedCommit(info("ann", null, true));
        // Deleting b conflicts with the reference to b committed after stale's basis, and the
        // conflict is reported against b, the object being deleted.
        assertConflict(ConflictDetails.ConflictType.NEW_REFERENCES_ON_DELETE, u("b"), stale::commit);

        stale = session();
        load(stale, "b").addProperty(REFERS.toString(), load(stale, "a"));
        InstanceAccess deleter = session();
        deleter.delete(load(deleter, "a"));
        deleter.governedCommit(info("ann", null, true));
        // Here the conflict is reported against b, the object that holds the new reference to the
        // deleted a.
        assertConflict(ConflictDetails.ConflictType.REFERENCING_DELETED, u("b"), stale::commit);

        stale = session();
        load(stale, "b").setProperty(LABEL, "Stale");
        InstanceAccess sequential = session();
        sequential.delete(load(sequential, "b-2"));
        // Even a plain, ungoverned commit that deletes the part b-2 counts as a change to b for
        // stale.
        sequential.commit();
        assertConflict(ConflictDetails.ConflictType.MODIFIED_SINCE_BASIS, u("b"), stale::commit);
        InstanceAccess unrelated = session();
        create(unrelated, "c", DOC);
        unrelated.commit();
        // The same session commits again after an unrelated commit to c; it succeeds, and its
        // session version moves up to the store's current version.
        load(sequential, "b").setProperty(LABEL, "Fresh");
        sequential.commit();
        assertEquals(sequential.getSessionVersion(), _working.getCurrentVersion());
    }

    @Test
    public void aGovernedCommitFromAnOlderVersionConflictsWithTheNewerChangeSet() {
        // coaster is published while slide stays in a draft, so the loop checks both cases.
        documentWithParts("coaster", true);
        String older = documentWithParts("slide", false);
        for (String doc : new String[] {"coaster", "slide"}) {
            InstanceAccess first = session();
            InstanceAccess second = session();
            // Both sessions read doc before either commits, so second's basis is older than
            // first's commit.
            load(first, doc).setProperty(u("height").toString(), "12 m");
            load(second, doc).setProperty(LABEL, "Renamed");
            first.governedCommit(info("ann", null, false));
            List<String> changeSets = _governed.getActiveChangeSets();
            assertConflict(ConflictDetails.ConflictType.MODIFIED_SINCE_BASIS, u(doc),
                () -> second.governedCommit(info("bob", null, false)));
            // An unchanged list of active change sets shows that the refused commit neither
            // created a change set nor altered one.
            assertEquals(changeSets, _governed.getActiveChangeSets());
        }
        // slide's older draft still holds only slide after both rounds.
        assertEquals(Collections.singleton(u("slide")), _governed.loadById(older).getObjectChanges().keySet());
    }

    @Test
    public void aRefusedGovernedCommitLeavesTheSessionWithItsOwnEdits() {
        String first = documentWithParts("a", false);
        documentWithParts("b", false);
        InstanceAccess session = session();
        load(session, "a").setProperty(LABEL, "Relabelled");
        load(session, "b").setProperty(LABEL, "Relabelled");
        assertRefused(ChangeSetSpanningException.class, () -> session.governedCommit(info("ann", null, false)));
        for (ChangeOperation op : session.asModelChanges().getOperations()) {
            // After the refusal no operation in the session touches a subject in the change set
            // namespace, so only the user's own edits remain.
            assertFalse(op.getSubjectCUri().toString().startsWith(ChangeSetOntology.BASE_INST_NS.toString()));
        }
        // Reverting b leaves only a's edit, which then commits into a's existing draft.
        session.revert(load(session, "b"));
        assertEquals(first, session.governedCommit(info("ann", null, false)).getChangeSetId());
        assertEquals(Collections.singleton(u("a")), _governed.loadById(first).getObjectChanges().keySet());
    }

    @Test
    public void autoPublishPublishesTheCommitsChangeSetAndLaterCommitsNoteRemovedReferences() {
        String id = documentWithParts("doc", true);
        assertEquals(Status.PUBLISHED, _governed.loadById(id).getCurrentState());
        assertEquals(content(_working, "doc", "doc-1", "doc-2"), content(_runtime, "doc", "doc-1", "doc-2"));

        InstanceAccess linker = session();
        load(linker, "doc-1").addProperty(REFERS.toString(), load(linker, "doc"));
        // This link is auto-published, so the removal below starts a new draft.
        linker.governedCommit(info("ann", null, true));
        InstanceAccess unlinker = session();
        load(unlinker, "doc-1").removeProperty(REFERS.toString(), load(unlinker, "doc"));
        ChangeSet unlinked = _governed.loadById(unlinker.governedCommit(info("ann", null, false)).getChangeSetId());
        assertEquals(Status.DRAFT, unlinked.getCurrentState());
        // The object change for doc records the removed incoming reference from doc-1 under its
        // deleted references and stores doc's current label.
        assertEquals(Collections.singleton(u("doc")), unlinked.getObjectChanges().get(u("doc")).getDeletedObjectRefs());
        assertEquals(Collections.singleton("The doc"),
            strings(stored(unlinked.getObjectChanges().get(u("doc")).getId(), RdfsConstants.RDFS_LABEL_CURI)));
    }
}
