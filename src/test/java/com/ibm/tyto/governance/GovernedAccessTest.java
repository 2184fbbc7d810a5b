/*
 * Tests GovernedAccess, which tracks edits to a working triple store in change sets, moves those
 * sets through a review workflow and publishes them into a runtime store. The start method builds
 * both stores from one Bootstrap before each test. The commit helpers write edits into the working
 * store together with the object change and change record that tie them to a change set. Each test
 * then drives a set through submit, approve, defer, reject, publish or cancel, and checks its
 * state, its history, and which store still holds the edited subjects.
 */
package com.ibm.tyto.governance;

import static org.junit.Assert.*;

import com.ibm.tyto.governance.ChangeHistory.ChangeSetAction;
import com.ibm.tyto.governance.ChangeSet.Status;
import com.ibm.tyto.governance.conflicts.IsolationRequiredException;
import com.ibm.tyto.governance.conflicts.ParameterizedMessage;
import com.ibm.tyto.governance.events.GovernanceEvent;
import com.ibm.tyto.governance.events.GovernanceEventEmitter;
import com.ibm.tyto.governance.impl.ChangeRecordImpl;
import com.ibm.tyto.governance.impl.ChangeSetImpl;
import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.tyto.governance.impl.GovernedChanges;
import com.ibm.tyto.governance.impl.ObjectChangeImpl;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TestDatabases;
import com.ibm.tyto.spi.TxModel;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.fabric.triples.Arc;
import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.changes.ModifyChange;
import com.galvofen.framework.model.changes.RemoveChange;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.impl.ModelAccessImpl;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

public class GovernedAccessTest {

    /**
     * THING is the ontology type given to every created object, and A and B are the top-level
     * objects the change sets edit.
     */
    private static final CUri THING = CUri.create("http://example.org/test#Thing");
    private static final CUri A = CUri.create("http://example.org/data#a");
    private static final CUri B = CUri.create("http://example.org/data#b");

    private TripleStore _working;
    /**
     * Tests expect this store to hold a subject only after a change set that created it is
     * published.
     */
    private TripleStore _runtime;
    private ModelAccessImpl _model;
    private GovernedAccess _governed;

    @Before
    public void start() {
        Bootstrap start = new Bootstrap(TestDatabases.derby(), TxModel.SPRING_IN_VM);
        _working = start.getTripleStore(1);
        _runtime = start.getTripleStore(2);
        // The cast is needed because commit calls createSession and applyChangesInternal on the
        // implementation.
        _model = (ModelAccessImpl) _working.getFeature(DocumentAccess.class);
        _governed = new GovernedAccess(_working, _runtime);
    }

    /** Commits edits into the change set as the journal will: with an object change and a change record. */
    private void commit(String changeSetId, CUri tlo, String submissionId, Consumer<InstanceAccess> edits) {
        InstanceAccess session = _model.createSession(-1L, SessionMode.READ_WRITE_SESSION, new GenericInterfaceFamily());
        edits.accept(session);
        // The object change links the edited top-level object to the change set, and its change
        // type is always ADD, even when the edits delete.
        ObjectChangeImpl objectChange = ObjectChangeImpl.create(session, CUri.create(changeSetId), tlo);
        objectChange.setChangeType(Change.ChangeType.ADD);
        ChangeRecordImpl record = ChangeRecordImpl.create(session, _working);
        // The submission id may be null; when it is set, getChangeSetForChangeSubmission can find
        // the set, and reject or defer cancel the set instead of returning it to draft.
        record.setChangeSubmissionId(submissionId);
        objectChange.addTracksChangesIn(CUri.create(record.getId()));
        // The edits, the object change and the record go through one applyChangesInternal call, so
        // they are written together.
        _model.applyChangesInternal(session.asModelChanges());
    }

    private void commitNew(String changeSetId, CUri thing, String submissionId) {
        // Giving the new object a label means holds sees at least one statement for it until the
        // object is deleted or undone.
        commit(changeSetId, thing, submissionId, session -> {
            CreateThingOperation create = session.createCreateOperation(thing);
            create.setOntType(THING);
            ((IPersistedInternal) create.create()).addProperty(RdfsConstants.RDFS_LABEL_CURI,
                    TypedLexicalValue.forString("label of " + thing));
        });
    }

    /**
     * True when the store has any statement with this subject at its current version.
     */
    private static boolean holds(TripleStore store, CUri subject) {
        return !store.allStatementsForSubject(store.getCurrentVersion(), subject).isEmpty();
    }

    private Status state(String changeSetId) {
        return _governed.loadById(changeSetId).getCurrentState();
    }

    /**
     * Returns the history actions in the order getChangeHistory iterates them, which the tests
     * compare against submit-then-approve sequences.
     */
    private List<ChangeSetAction> actions(String changeSetId) {
        List<ChangeSetAction> actions = new ArrayList<ChangeSetAction>();
        for (ChangeHistory history : _governed.loadById(changeSetId).getChangeHistory()) {
            actions.add(history.getChangeSetAction());
        }
        return actions;
    }

    @Test
    public void createsLoadsAndUpdatesChangeSets() {
        ChangeSet created = _governed.createChangeSet();
        // Creating a second set before loading the first shows that public ids count up: the first
        // set gets "1" and the second gets "2".
        assertEquals("2", _governed.createChangeSet().getPublicId());
        String id = created.getId();
        ChangeSet loaded = _governed.loadById(id);
        assertEquals("1", loaded.getPublicId());
        assertEquals(Status.DRAFT, loaded.getCurrentState());
        assertEquals(CUri.create(id).getFragment(), loaded.getUUID());
        assertNotNull(loaded.getCreated());

        // updateById hands the loaded change set and a session to the callback; the cast gives
        // access to the setters.
        _governed.updateById(id, (changeSet, session) -> {
            ChangeSetImpl impl = (ChangeSetImpl) changeSet;
            impl.setLabel("label");
            impl.setComment("comment");
            impl.addTag("x");
            impl.addTag("y");
            impl.addExternalLink(B);
        });
        loaded = _governed.loadById(id);
        assertEquals("label", loaded.getLabel());
        assertEquals("comment", loaded.getComment());
        assertEquals(new HashSet<String>(Arrays.asList("x", "y")), loaded.getTags());
        assertEquals(Collections.singleton(B), loaded.getExternalLinks());

        commitNew(id, A, "submission-1");
        assertEquals(id, _governed.getChangeSetForChangeSubmission("submission-1").getId());
        // A submission id that was never committed yields null rather than an exception.
        assertNull(_governed.getChangeSetForChangeSubmission("submission-2"));
        assertEquals(Collections.singleton(A), _governed.loadById(id).getObjectChanges().keySet());
        assertEquals(Change.ChangeType.ADD, _governed.loadById(id).getObjectChanges().get(A).getChangeType());

        _governed.submit(id, new ActionInfo("ann", "please"));
        _governed.approve(id);
        assertEquals(Arrays.asList(ChangeSetAction.SUBMIT, ChangeSetAction.APPROVE), actions(id));
        // The ActionInfo given to submit is stored on the first history entry as its creator and
        // comment.
        ChangeHistory submitted = _governed.loadById(id).getChangeHistory().first();
        assertEquals("ann", submitted.getCreatedBy());
        assertEquals("please", submitted.getComment());
    }

    @Test
    public void publishesTheNetChangesToTheRuntimeStore() {
        String id = _governed.createChangeSet().getId();
        commitNew(id, A, null);
        commitNew(id, B, null);
        // B is created and then deleted inside the same set, so the add and the delete cancel out
        // and the set's net changes hold no deletes.
        commit(id, B, null, session -> session.delete(session.load(B)));
        assertTrue(holds(_working, A));
        assertFalse(holds(_working, B));
        ChangeSetImpl changeSet = (ChangeSetImpl) _governed.loadById(id);
        assertTrue(changeSet.allGovernedChanges().asTripleChanges().getDeletes().isEmpty());
        CUri objectChange = CUri.create(changeSet.getObjectChanges().get(A).getId());

        _governed.submit(id);
        // approveAndPublish from the submitted state records both an APPROVE and a PUBLISH entry.
        _governed.approveAndPublish(id, new ActionInfo(null, "done"));
        assertEquals(Status.PUBLISHED, state(id));
        assertTrue(holds(_runtime, A));
        assertFalse(holds(_runtime, B));
        // The object change bookkeeping stays in the working store and is not published with the
        // content.
        assertFalse(holds(_runtime, objectChange));
        assertEquals(Arrays.asList(ChangeSetAction.SUBMIT, ChangeSetAction.APPROVE, ChangeSetAction.PUBLISH),
                actions(id));
    }

    @Test
    public void cancelUndoesTheContentInTheWorkingStore() {
        String id = _governed.createChangeSet().getId();
        commitNew(id, A, null);
        _governed.submit(id);
        _governed.approve(id);
        // Deferring an approved set, like rejecting a submitted one without a submission id,
        // returns it to DRAFT so it can be submitted again.
        _governed.defer(id);
        assertEquals(Status.DRAFT, state(id));
        _governed.submit(id);
        _governed.reject(id, new ActionInfo("bob", null));
        assertEquals(Status.DRAFT, state(id));
        // Cancelling undoes the set's content, so A disappears from the working store.
        _governed.cancel(id);
        assertEquals(Status.CANCELLED, state(id));
        assertFalse(holds(_working, A));
        assertFalse(holds(_runtime, A));

        String other = _governed.createChangeSet().getId();
        commitNew(other, B, null);
        _governed.submit(other);
        // rejectAndCancel records a REJECT and a CANCEL entry and undoes B.
        _governed.rejectAndCancel(other);
        assertEquals(Status.CANCELLED, state(other));
        assertFalse(holds(_working, B));
        assertEquals(Arrays.asList(ChangeSetAction.SUBMIT, ChangeSetAction.REJECT, ChangeSetAction.CANCEL),
                actions(other));
    }

    @Test
    public void aSetSubmittedOnAnotherSystemsBehalfIsCancelledOnRejectOrDefer() {
        String rejected = _governed.createChangeSet().getId();
        commitNew(rejected, A, "studio-1");
        _governed.submit(rejected);
        _governed.reject(rejected);
        assertEquals(Status.CANCELLED, state(rejected));
        assertFalse(holds(_working, A));

        String deferred = _governed.createChangeSet().getId();
        commitNew(deferred, B, "studio-2");
        _governed.submit(deferred);
        _governed.approve(deferred);
        _governed.defer(deferred);
        assertEquals(Status.CANCELLED, state(deferred));
    }

    @Test
    public void anAutoPublishEventPublishesTheDraft() {
        String id = _governed.createChangeSet().getId();
        commitNew(id, A, null);
        // A GovernanceEvent whose flag is true publishes the draft directly, with no submit or
        // approve step.
        _governed.getFeature(GovernanceEventEmitter.class).emit(
                new GovernanceEvent(_governed, _governed.loadById(id), true));
        assertEquals(Status.PUBLISHED, state(id));
        assertTrue(holds(_runtime, A));
    }

    @Test
    public void eachActionRefusesAWrongStartingStateAndChangesNothing() {
        String id = _governed.createChangeSet().getId();
        commitNew(id, A, null);
        // None of these six actions may start from DRAFT; each must throw IllegalStateException
        // without raising the working store's version.
        List<Consumer<String>> fromDraft = Arrays.asList(_governed::approve, _governed::publish, _governed::defer,
                _governed::reject, _governed::approveAndPublish, _governed::rejectAndCancel);
        // Once the set is published, submit and cancel are refused in the same way.
        List<Consumer<String>> fromPublished = Arrays.asList(_governed::submit, _governed::cancel);
        long version = _working.getCurrentVersion();
        for (Consumer<String> action : fromDraft) {
            try {
                action.accept(id);
                fail();
            } catch (IllegalStateException expected) {
                assertEquals(version, _working.getCurrentVersion());
            }
        }
        _governed.submit(id);
        _governed.approveAndPublish(id);
        version = _working.getCurrentVersion();
        for (Consumer<String> action : fromPublished) {
            try {
                action.accept(id);
                fail();
            } catch (IllegalStateException expected) {
                assertEquals(version, _working.getCurrentVersion());
            }
        }
        assertEquals(Status.PUBLISHED, state(id));
        try {
            // Loading an id that names no change set throws.
            _governed.loadById(ChangeSetOntology.BASE_INST_NS + "unknown");
            fail();
        } catch (RuntimeException expected) {
            // no such change set
        }
    }

    @Test
    public void locksATopLevelObjectForEveryoneButItsOwnDraft() {
        String mine = _governed.createChangeSet().getId();
        String other = _governed.createChangeSet().getId();
        commitNew(mine, A, null);
        assertFalse(_governed.isLocked(B, mine));
        assertFalse(_governed.isLocked(A, mine));
        assertTrue(_governed.isLocked(A, other));
        _governed.submit(mine);
        assertTrue(_governed.isLocked(A, mine));
        // getActiveChangeSets includes the other set, which is an empty draft.
        assertEquals(new HashSet<String>(Arrays.asList(mine, other)),
                new HashSet<String>(_governed.getActiveChangeSets()));

        _governed.approveAndPublish(mine);
        _governed.cancel(other);
        assertFalse(_governed.isLocked(A, other));
        // After one set is published and the other cancelled, no lock remains and no set is in a
        // non-terminal state.
        assertTrue(_governed.listNonTerminalChangeSetIds().isEmpty());
    }

    @Test
    public void isolationRequiredNamesTheSubmissionAndTheChangeSet() {
        // The message carries a fixed key and the constructor arguments in their given order.
        ParameterizedMessage message = new IsolationRequiredException("isolate", "sub", "cs").toMessage();
        assertEquals("TYTO:isolation-required-exception", message.getKey());
        assertEquals(Arrays.asList("isolate", "sub", "cs"), Arrays.asList(message.getArguments()));
    }

    @Test
    public void governedChangesFoldInOrderAndUndoInReverse() {
        ModelChanges edits = new ModelChanges();
        edits.addOperation(op(new AddChange(), "x"));
        edits.addOperation(op(new RemoveChange(), "x"));
        ModifyChange modify = (ModifyChange) op(new ModifyChange(), "new");
        modify.setOldValue(TypedLexicalValue.forString("old"));
        edits.addOperation(modify);
        GovernedChanges changes = new GovernedChanges(edits);
        GovernedChanges later = new GovernedChanges();
        later.incorporate(changes);
        ModelChanges back = new ModelChanges();
        back.addOperation(op(new AddChange(), "old"));
        later.incorporate(new GovernedChanges(back));

        assertEquals(Collections.singletonList(new Arc(A, RdfsConstants.RDFS_LABEL_CURI,
                TypedLexicalValue.forString("new"))), new ArrayList<Arc>(later.asTripleChanges().getInserts()));
        assertTrue(later.asTripleChanges().getDeletes().isEmpty());
        assertEquals(Collections.singletonList(op(new RemoveChange(), "new")), later.asChangeOpsForUndo());

        try {
            // No action leads from PUBLISHED back to DRAFT, so actionOf throws
            // IllegalArgumentException.
            ChangeSetAction.actionOf(Status.PUBLISHED, Status.DRAFT);
            fail();
        } catch (IllegalArgumentException expected) {
            // publishing cannot be undone
        }
    }

    /**
     * Sets subject A, the label property and a string value on the given operation, and returns
     * that same operation.
     */
    private static ChangeOperation op(ChangeOperation op, String value) {
        op.setSubject(A);
        op.setProperty(RdfsConstants.RDFS_LABEL_CURI);
        op.setValue(TypedLexicalValue.forString(value));
        return op;
    }
}
