package com.ibm.tyto.governance;

import com.ibm.tyto.feature.FeatureHome;
import com.ibm.tyto.governance.ChangeSet.Status;
import com.ibm.tyto.governance.events.AutoPublishListener;
import com.ibm.tyto.governance.events.GovernanceEventEmitter;
import com.ibm.tyto.governance.impl.ChangeHistoryImpl;
import com.ibm.tyto.governance.impl.ChangeRecordImpl;
import com.ibm.tyto.governance.impl.ChangeSetImpl;
import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.tyto.governance.impl.GovernedChanges;
import com.ibm.tyto.journal.JournalAccess;
import com.ibm.tyto.journal.JournalAccessImpl;
import com.ibm.tyto.journal.ModelAccessInternal;
import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.RangeConstraint;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.modelstore.DocumentAccess;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.modelstore.SessionMode;
import com.galvofen.wsf.modelstore.typefamily.GenericInterfaceFamily;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.store.TripleStoreImpl;

import java.util.Collection;
import java.util.List;

/**
 * Represents access to the working model; orchestrates a store of runtime data; records ChangeSets
 * and governs change to resources and collections managed by Tyto.
 */
public final class GovernedAccess extends CrossPartitionImpl implements FeatureHome {

    /**
     * ?_0 is bound by uriParam to the change set id. The query follows submission id to change
     * record, and change record to the change set.
     */
    private static final String SUBMISSION_ID_QUERY =
            "select ?changeId where (?changeRecord <" + ChangeSetOntology.CHANGE_SUBMISSION_ID +
                    "> ?changeId)," +
                    "(?change <" + ChangeSetOntology.TRACKS_CHANGES_IN_PROPERTY + "> ?changeRecord), " +
                    "(?change <" + ChangeSetOntology.BELONGS_IN_PROPERTY + "> ?_0)";

    /**
     * Construct a GovernedAccess from a working and runtime triple store.
     */
    public GovernedAccess(TripleStore wts, TripleStore rts) {
        super(wts, rts);
        // The same instance is registered on both stores, so looking up GovernedAccess from either
        // store returns this object.
        registerHost(wts);
        // The journal is attached to the working store only.
        registerJournal(wts, getWorkingDocAccess());

        registerHost(rts);

        // add default listener
        GovernanceEventEmitter gee = new GovernanceEventEmitter();
        registerFeature(GovernanceEventEmitter.class, gee);
        gee.register(AutoPublishListener.getInstance());
    }

    private void registerHost(TripleStore tripleStore) {
        // Stores of any other type are skipped silently and get no features.
        if (tripleStore instanceof TripleStoreImpl) {
            TripleStoreImpl tsi = TripleStoreImpl.class.cast(tripleStore);
            tsi.registerTripleStoreFeature(GovernedAccess.class, this);
        }
    }

    private void registerJournal(TripleStore tripleStore, DocumentAccess documentAccess) {
        if (tripleStore instanceof TripleStoreImpl) {
            TripleStoreImpl tsi = TripleStoreImpl.class.cast(tripleStore);
            tsi.registerTripleStoreFeature(JournalAccess.class, new JournalAccessImpl(
                    tripleStore, documentAccess));
        }
    }

    public void cancel(String changeSetId) throws IllegalStateException {
        cancel(changeSetId, null);
    }

    public void cancel(String changeSetId, ActionInfo info) throws IllegalStateException {
        cancelInternal(changeSetId, info, null);
    }

    public void submit(String changeSetId) throws IllegalStateException {
        submit(changeSetId, null);
    }

    public void submit(String changeSetId, ActionInfo info) throws IllegalStateException {
        // Only a DRAFT set can be submitted.
        alterState(changeSetId, info, Status.DRAFT, Status.PENDING);
    }

    public void approve(String changeSetId) throws IllegalStateException {
        approve(changeSetId, null);
    }

    public void approve(String changeSetId, ActionInfo info) throws IllegalStateException {
        // Only a PENDING set can be approved; publishing is a separate step.
        alterState(changeSetId, info, Status.PENDING, Status.APPROVED);
    }

    /**
     * Move ChangeSet to {@link Status#APPROVED APPROVED} and then immediately to
     * {@link Status#PUBLISHED PUBLISHED}.
     * <p/>
     * If no exception is thrown, the ChangeSet has moved from {@link Status#PENDING PENDING} to
     * {@link Status#PUBLISHED PUBLISHED}.
     *
     * @param changeSetId
     * @throws IllegalStateException if the ChangeSet cannot be approved and published (i.e., is not in
     *                               {@link Status#PENDING PENDING}).
     */
    public void approveAndPublish(String changeSetId) throws IllegalStateException {
        approveAndPublish(changeSetId, null);
    }

    /**
     * Move ChangeSet to {@link Status#APPROVED APPROVED} and then immediately to
     * {@link Status#PUBLISHED PUBLISHED}.
     * <p/>
     * If no exception is thrown, the ChangeSet has moved from {@link Status#PENDING PENDING} to
     * {@link Status#PUBLISHED PUBLISHED}.
     *
     * @param changeSetId
     * @param info        any {@link ActionInfo} describing this action, or null
     * @throws IllegalStateException if the ChangeSet cannot be approved and published (i.e., is not in
     *                               {@link Status#PENDING PENDING}).
     */
    public void approveAndPublish(String changeSetId, ActionInfo info) throws IllegalStateException {
        // Two separate applies. If publish fails, the set stays APPROVED.
        approve(changeSetId, info);
        publish(changeSetId, info);
    }

    public void defer(String changeSetId) throws IllegalStateException {
        defer(changeSetId, null);
    }

    public void defer(String changeSetId, ActionInfo info) throws IllegalStateException {
        // Only an APPROVED set can be deferred; it goes back to DRAFT.
        alterState(changeSetId, info, Status.APPROVED, Status.DRAFT);

        // we reset Studio if we earlier submitted from Studio
        cancelFromStudio(changeSetId, info);
    }

    public void publish(String changeSetId) throws IllegalStateException {
        publish(changeSetId, null);
    }

    /**
     * Working-model edits are applied before the runtime store changes. If the runtime apply
     * throws, the working model already shows PUBLISHED with its history entry.
     */
    public void publish(String changeSetId, ActionInfo info) throws IllegalStateException {
        InstanceAccess session = newGenericSession();
        ChangeSetImpl changeSet = ChangeSetImpl.load(changeSetId, session, getWorkingTripleStore());
        if (!Status.APPROVED.equals(changeSet.getCurrentState())) {
            throw new IllegalStateException("ChangeSet is not in the Approved state.");
        }

        // publish at the triple level
        GovernedChanges governedChanges = changeSet.allGovernedChanges();
        // The runtime store receives only these governed triple changes. The state and history
        // edits below stay in the session and reach the working model alone.
        TripleChanges tripleChanges = governedChanges.asTripleChanges();

        // then change the ChangeSet object, reflecting that it has been published. This state change
        // is only applied on the working model, not published to the runtime store.
        changeSet.setCurrentState(Status.PUBLISHED);

        // add a change history for the publish action.
        ChangeHistoryImpl changeHistory = ChangeHistoryImpl.create(changeSetId, session);
        changeHistory.setChangeSetAction(ChangeHistory.ChangeSetAction.actionOf(Status.APPROVED,
                Status.PUBLISHED));
        addHistoryInfo(info, changeHistory);
        changeSet.addChangeHistory(changeHistory.getId());

        // finalize model changes and apply to underlying tyto store
        getWorkingModelAccess().applyChangesInternal(session.asModelChanges());

        // publish the forward changes to the runtime store
        getRuntimeTripleStore().applyChanges(tripleChanges);
    }

    public void reject(String changeSetId) throws IllegalStateException {
        reject(changeSetId, null);
    }

    public void reject(String changeSetId, ActionInfo info) throws IllegalStateException {
        // Only a PENDING set can be rejected; it goes back to DRAFT.
        alterState(changeSetId, info, Status.PENDING, Status.DRAFT);

        // we reset Studio if we earlier submitted from Studio
        cancelFromStudio(changeSetId, info);
    }

    /**
     * Reject the ChangeSet, moving it to {@link Status#DRAFT DRAFT}, then call
     * {@link #cancel(String) cancel(changeSetId)}, moving ChangeSet to {@link Status#CANCELLED CANCELLED}.
     * <p/>
     * If no exception is thrown, the ChangeSet has moved from {@link Status#PENDING PENDING} to
     * {@link Status#CANCELLED CANCELLED}.
     *
     * @param changeSetId
     * @throws IllegalStateException if a ChangeSet cannot be rejected and then cancelled (i.e., is not
     *                               in {@link Status#PENDING PENDING}).
     */
    public void rejectAndCancel(String changeSetId) throws IllegalStateException {
        rejectAndCancel(changeSetId, null);
    }

    /**
     * Reject the ChangeSet, moving it to {@link Status#DRAFT DRAFT}, then call
     * {@link #cancel(String, ActionInfo) cancel(changeSetId, info)}, moving ChangeSet to {@link
     * Status#CANCELLED CANCELLED}.
     * <p/>
     * If no exception is thrown, the ChangeSet has moved from {@link Status#PENDING PENDING} to
     * {@link Status#CANCELLED CANCELLED}.
     *
     * @param changeSetId
     * @param info        any {@link ActionInfo} describing this action, or null
     * @throws IllegalStateException if a ChangeSet cannot be rejected and then cancelled (i.e., is not
     *                               in {@link Status#PENDING PENDING}).
     */
    public void rejectAndCancel(String changeSetId, ActionInfo info) throws IllegalStateException {
        // Two separate applies. If cancel fails, the set stays DRAFT.
        reject(changeSetId, info);
        cancel(changeSetId, info);
    }

    /**
     * State, history, change record and undo operations all go into one session. They are applied
     * together in a single applyChangesInternal call.
     */
    private void cancelInternal(String changeSetId,
                                ActionInfo info,
                                String submissionId) throws IllegalStateException {
        // find the changeSet object
        InstanceAccess session = newGenericSession();
        ChangeSetImpl changeSet = ChangeSetImpl.load(changeSetId, session, getWorkingTripleStore());
        // Throws before anything is written, so a failed cancel leaves the store unchanged.
        if (!Status.DRAFT.equals(changeSet.getCurrentState())) {
            throw new IllegalStateException("ChangeSet is not in the " + Status.DRAFT + " state.");
        }

        // change state of ChangeSet
        changeSet.setCurrentState(Status.CANCELLED);

        // add a change history for the cancel action.
        ChangeHistoryImpl changeHistory = ChangeHistoryImpl.create(changeSetId, session);
        changeHistory.setChangeSetAction(ChangeHistory.ChangeSetAction.actionOf(Status.DRAFT,
                Status.CANCELLED));
        addHistoryInfo(info, changeHistory);
        changeSet.addChangeHistory(changeHistory.getId());

        // a client may ask to cancel on the behalf of another system; e.g., Studio asked for the
        // cancellation, and now Tyto is cancelling on Studio's behalf.  We apply a changeSubmissionId
        // on the ChangeRecord to find resources for this changeSubmissionId
        final ChangeRecordImpl changeRecord = ChangeRecordImpl.create(session, getWorkingTripleStore());
        if (null != submissionId) {
            changeRecord.setChangeSubmissionId(submissionId);
        }

        // update the modelstore objects in the working store.
        // Construct ChangeOperations that should undo the changes present in the Changes
        GovernedChanges governedChanges = changeSet.allGovernedChanges();
        Collection<ChangeOperation> changeOps = governedChanges.asChangeOpsForUndo();

        // Apply the ChangeOperations against the ModelAccess we have been modifying
        ModelChanges toApply = session.asModelChanges();
        // Undo operations are appended to the session's own edits, so the CANCELLED state and the
        // reverted resources land in the same apply.
        toApply.addAllOperations(changeOps);
        getWorkingModelAccess().applyChangesInternal(toApply);
    }

    /**
     * A null info, or null fields within it, leave the history entry without comment or creator.
     */
    private void addHistoryInfo(ActionInfo info, ChangeHistoryImpl changeHistory) {
        if (null == info) {
            return;
        }

        if (null != info.getComment()) {
            changeHistory.setComment(info.getComment());
        }

        if (null != info.getUser()) {
            changeHistory.setCreatedBy(info.getUser());
        }
    }

    /**
     * If the ChangeSet was submitted from Studio, cancel it on Studio's behalf so that the state
     * Studio is tracking matches ours.
     * <p/>
     * This method is a helper method for the state-changing operations that move a ChangeSet back
     * to 'Draft'. It is a no-op when no change submission id is found for the ChangeSet.
     *
     * @param changeSetId
     * @param info
     */
    private void cancelFromStudio(String changeSetId, ActionInfo info) {

        // only the first matching change submission id is used.
        final String submissionId = getChangeSubmissionId(changeSetId);
        // alterState has already moved the set to DRAFT, which cancelInternal requires. So a
        // reject or defer of a set with a submission id ends in CANCELLED, not DRAFT. That cancel
        // runs in its own session and apply, after the DRAFT move has been stored.
        if (null != submissionId) {
            cancelInternal(changeSetId, info, submissionId);
        }
    }

    /**
     * Shared transition: load, check the expected source state, set the target, record history,
     * and apply once. A mismatch throws before any write.
     */
    private void alterState(String changeSetId,
                            ActionInfo info,
                            Status from,
                            Status to) throws IllegalStateException {
        InstanceAccess session = newGenericSession();
        ChangeSetImpl changeSet = ChangeSetImpl.load(changeSetId, session, getWorkingTripleStore());
        if (!from.equals(changeSet.getCurrentState())) {
            throw new IllegalStateException("ChangeSet is not in the " + from + " state.");
        }

        changeSet.setCurrentState(to);

        ChangeHistoryImpl changeHistory = ChangeHistoryImpl.create(changeSetId, session);
        changeHistory.setChangeSetAction(ChangeHistory.ChangeSetAction.actionOf(from, to));
        addHistoryInfo(info, changeHistory);
        changeSet.addChangeHistory(changeHistory.getId());

        getWorkingModelAccess().applyChangesInternal(session.asModelChanges());
    }

    /**
     * Whether the top level object is held by an active ChangeSet other than the given ChangeSet
     * in the Draft state.
     */
    public boolean isLocked(CUri topLevelObject, String changeSetId) {
        long version = getWorkingTripleStore().getCurrentVersion();

        TripleQuery tripleQuery = new TripleQuery();
        QueryArc actives = arcForActiveChangeSets(tripleQuery);

        String csSymbol = actives.getSubject().getSymbol();
        String csStateSymbol = actives.getObject().getSymbol();
        // Keeps only state triples whose end version lies after the current version, i.e. still in
        // force now.
        RangeConstraint.GREATER_THAN.restrict(actives.getEndConstraint(), version);

        // ensure we only search for active change sets that touch the top level object being tested.
        QueryArc groupedInArc = tripleQuery.arc("cr", "grouped-in", csSymbol);
        groupedInArc.getPredicate()
                .setExact("http://www.w3.org/2001/XMLSchema#anyURI", ChangeSetOntology.BELONGS_IN_PROPERTY);
        RangeConstraint.GREATER_THAN.restrict(groupedInArc.getEndConstraint(), version);

        QueryArc changeOfArc = tripleQuery.arc("cr", "change-of", "?tlo");
        changeOfArc.getPredicate()
                .setExact("http://www.w3.org/2001/XMLSchema#anyURI", ChangeSetOntology.TOP_LEVEL_CURI_PROPERTY);
        changeOfArc.getObject().setExact("http://www.w3.org/2001/XMLSchema#anyURI", topLevelObject);

        tripleQuery.addResult(csSymbol);
        tripleQuery.addResult(csStateSymbol);

        TripleResultSet results = getWorkingTripleStore().resultsForQuery(tripleQuery);

        int size = results.size();
        // Asserts run only with -ea. Without them, extra rows are ignored and only the first row
        // decides.
        assert(size <= 1) : "Developer assumption violated; there can be at most one active " +
                "ChangeSet per Top Level Object, but GovernedAccess#isLocked found " + size + ".";
        if (0 == size) {
            return false;
        }

        results.next();

        // Columns 1 and 2 follow the addResult order above: change set id, then its state.
        String csId = results.getAs(1, String.class);
        Status csStatus = Status.toStatus(results.getAs(2, String.class));

        // changeSetId is only dereferenced here, so a null id throws only when some active set
        // holds the object. Example: own set in DRAFT gives false; own set in PENDING or APPROVED
        // gives true; any other active set gives true.
        if (changeSetId.equals(csId) && Status.DRAFT.equals(csStatus)) {
            // the only active ChangeSet is the caller's own draft
            return false;
        }

        return true;

    }

    /**
     * @deprecated use {@link #getActiveChangeSets()} instead.
     */
    @Deprecated
    public List<String> listNonTerminalChangeSetIds() {
        // Same result as getActiveChangeSets: sets in DRAFT, PENDING or APPROVED.
        return getActiveChangeSets();
    }

    public List<String> getActiveChangeSets() {
        TripleQuery tripleQuery = new TripleQuery();

        QueryArc queryArc = arcForActiveChangeSets(tripleQuery);
        // Column 1 is the change set subject, returned as its string form.
        tripleQuery.addResult(queryArc.getSubject());

        TripleResultSet results = getWorkingTripleStore().resultsForQuery(tripleQuery);
        return results.listAs(1, String.class);
    }

    /**
     * The arc's subject and object symbols are read back by isLocked, so renaming "cs" or
     * "active-states" is safe only through getSymbol. A new active Status must be added to the
     * OneOfConstraint, or its sets will never count as active or locking.
     */
    private QueryArc arcForActiveChangeSets(TripleQuery tripleQuery) {
        // we check for each active state rather than check for non-terminal states:
        QueryArc queryArc = tripleQuery.arc("cs", "state", "active-states");
        queryArc.getPredicate()
                .setExact("http://www.w3.org/2001/XMLSchema#anyURI", ChangeSetOntology.CHANGE_SET_STATE_PROPERTY);

        queryArc.getObject().setConstraint(
                new OneOfConstraint("http://www.w3.org/2001/XMLSchema#string",
                        Status.DRAFT.getOntologyValue(),
                        Status.PENDING.getOntologyValue(),
                        Status.APPROVED.getOntologyValue()));

        // effective at current time
        queryArc.setEffectiveAt(getWorkingTripleStore().getCurrentVersion());
        return queryArc;
    }

    private String getChangeSubmissionId(String changeSetId) {
        ModelQuery mq = getWorkingModelAccess().explicitQuery("find change submission id",
                SUBMISSION_ID_QUERY);
        mq.uriParam(changeSetId);
        List results = getWorkingModelAccess().find(String.class, mq);

        // No submission id means the set was not submitted on another system's behalf; callers
        // treat null as "nothing to cancel".
        if (results.isEmpty()) {
            return null;
        }

        // With several matches only the first is used, in whatever order the query returns them.
        return (String) results.get(0);
    }

    /**
     * Each call returns a fresh read-write session. Nothing made in it is stored until its
     * asModelChanges is passed to applyChangesInternal.
     */
    private InstanceAccess newGenericSession() {
        return getWorkingDocAccess().asModelAccess().createSession(-1L,
                SessionMode.READ_WRITE_SESSION, new GenericInterfaceFamily());
    }

    /**
     * Working store only; the runtime store is changed only through publish.
     */
    private ModelAccessInternal getWorkingModelAccess() {
        // get the modelstore access (internal) for the working ModelStore ('wts')
        ModelAccess mA = getWorkingDocAccess().asModelAccess();
        return mA.getFeature(ModelAccessInternal.class);
    }

    /**
     * Create a new ChangeSet.
     *
     * @return a new ChangeSet
     */
    public ChangeSet createChangeSet() {
        // The new set is persisted by the apply below; without it the returned object would exist
        // only in the discarded session.
        InstanceAccess session = newGenericSession();

        // create the change set
        final ChangeSet changeSet = ChangeSet.create(session, getWorkingTripleStore());

        getWorkingModelAccess().applyChangesInternal(session.asModelChanges());

        return changeSet;
    }

    /**
     * Find the ChangeSet, if any, that was submitted as represented by the changeSubmissionId.
     *
     * @param submissionId
     * @return the found ChangeSet
     */
    public ChangeSet getChangeSetForChangeSubmission(String submissionId) {
        // A fresh session is used; the returned set is not tied to any session the caller holds.
        return ChangeSet
                .getChangeSetForChangeSubmissionId(submissionId, newGenericSession(),
                        getWorkingTripleStore());
    }

    /**
     * Load the ChangeSet by ID from the underlying triple store, if possible.
     *
     * @param changeSetId
     * @return the requested ChangeSet
     */
    public ChangeSet loadById(String changeSetId) {
        return ChangeSet
                .loadById(changeSetId, newGenericSession(), getWorkingTripleStore());
    }

    /**
     * Load the ChangeSet by ID from the underlying triple store, if possible, using the given
     * InstanceAccess.
     *
     * @param changeSetId
     * @param session
     * @return the requested ChangeSet
     */
    public ChangeSet loadById(String changeSetId, InstanceAccess session) {
        return ChangeSet.loadById(changeSetId, session, getWorkingTripleStore());
    }

    /**
     * Submit an update job to make changes to the ChangeSet which is identified by the
     * given ID. The loaded ChangeSet is passed to the update job's
     * {@link ChangeSetUpdateJob#update(ChangeSet, InstanceAccess)} method, and the resulting
     * session changes are applied to the working model.
     *
     * @param changeSetId
     * @param changeSetUpdateJob
     * @return the ChangeSet that was updated
     */
    public ChangeSet updateById(String changeSetId, ChangeSetUpdateJob changeSetUpdateJob) {
        // The job's edits and the load share one session. If the job throws, nothing is applied.
        InstanceAccess session = newGenericSession();
        ChangeSet changeSet = loadById(changeSetId, session);

        changeSetUpdateJob.update(changeSet, session);

        ModelAccessInternal mai = getWorkingModelAccess();
        mai.applyChangesInternal(session.asModelChanges());

        return changeSet;
    }

}
