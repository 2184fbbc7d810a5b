/*
 * Builds the journal records for one commit of model changes. It groups the changed subjects under
 * their top-level objects and gives each top-level object an object change. It attaches these to
 * one change record and one change set, links dependencies between them, and throws when later
 * commits conflict with the commit. The constructor seeds a shared SubjectInfoCache with every
 * changed subject, and foundChild and the model-change visitors add to it. cleanup or
 * checkForConflicts then run promoteTLOs and fillRemaining first, so every cached subject has an
 * object change before change sets, dependencies or conflicts are worked out. Stored objects are
 * read through a read-only session opened lazily, while new journal objects are created in the
 * caller's session.
 */
package com.ibm.tyto.journal;

import com.ibm.tyto.governance.Change;
import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.ObjectChange;
import com.ibm.tyto.governance.conflicts.ChangeSetSpanningException;
import com.ibm.tyto.governance.conflicts.ConflictDetails;
import com.ibm.tyto.governance.conflicts.EditConflictException;
import com.ibm.tyto.governance.conflicts.IsolationRequiredException;
import com.ibm.tyto.governance.conflicts.PendingChangesException;
import com.ibm.tyto.governance.conflicts.RequiredChangeSetException;
import com.ibm.tyto.governance.g11n.GovernanceGlobalization;
import com.ibm.tyto.governance.impl.ChangeRecordImpl;
import com.ibm.tyto.governance.impl.ChangeSetImpl;
import com.ibm.tyto.governance.impl.GovernedChanges;
import com.ibm.tyto.governance.impl.ObjectChangeImpl;
import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.RangeConstraint;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.websphere.repository.base.BaseOntology;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.ibm.ws.fabric.modelstore.session.IPersistedObject;
import com.ibm.ws.fabric.modelstore.session.StoredSet;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.MLString;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.support.g11n.util.LocaleUtils;
import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.support.rdf.RdfToJavaMapper;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates state for the augmentation session: the object changes, change
 * set and change record derived from a set of model changes.
 */
class AugmentationStateImpl extends AugmentationState {
    
    private static final Logger LOG = Logger.getLogger(AugmentationStateImpl.class.getName());
    /**
     * Supplies the localized message and snippet text used for exceptions, warnings and the
     * default change set label.
     */
    private static final Translations TLNS = GovernanceGlobalization.getTranslations();
    
    /**
     * Shared converter that turns stored typed lexical values into Java strings for labels and
     * ontology URIs; package-visible, unlike the other statics.
     */
    static final RdfToJavaMapper R2J = RdfToJavaMapper.getInstance();
    
    private final InstanceAccess _session;
    private final GovernedCommitInfo _info;
    private final JournalAccessImpl _journalAccess;
    private final ChangeRecordImpl _changeRecord;
    private final MetadataRegistry _metadataRegistry;
    /**
     * Null until resolveChangeSet runs inside cleanup, so getChangeSet returns null before that
     * and after a call to checkForConflicts alone.
     */
    private ChangeSetImpl _changeSet;
    /**
     * Opened on first use by getReadOnlySession and then reused for every later lookup of stored
     * objects.
     */
    private InstanceAccess _readOnlySession = null;
    /**
     * Replaced by a merged copy when the commit joins an existing change set; the copy keeps the
     * same basis version, but its operation list then includes that set's earlier changes.
     */
    private ModelChanges _modelChanges;

    /**
     * Starts as the cache passed in, but resolveObjectChangesForExisting swaps it for a fresh one,
     * so after cleanup the caller's cache may no longer match this state.
     */
    private SubjectInfoCache _subjectInfoCache;
    /**
     * Created by the first conflict check that finds later commits and kept afterwards, so details
     * added by an earlier check stay in its list.
     */
    private EditConflictException _editConflictExp;
    
    /**
     * Must run before foundChild or any visitor, because it seeds the cache with one SubjectInfo
     * per operation subject; the change record is created here so its creation time can later
     * stamp the change set and every object change.
     */
    AugmentationStateImpl(ModelChanges modelChanges, InstanceAccess session,
            GovernedCommitInfo info, JournalAccessImpl journalAccess, SubjectInfoCache cache) {
        _subjectInfoCache = cache;
        _modelChanges = modelChanges;
        
        // A missing commit info becomes an empty one, and a missing user falls back to the
        // submitter; later code still tests the user for null because the submitter may itself be
        // null.
        _info = null != info ? info : GovernedCommitInfo.empty();
        if (null == _info.getUser()) {
            _info.setUser(modelChanges.getSubmitter());
        }
        _session = session;
        _journalAccess = journalAccess;
        
        // The change record is created in the caller's session, so it is written together with the
        // rest of the commit.
        _changeRecord = journalAccess.createChangeRecord(_session);
        _changeRecord.setCreatedBy(_info.getUser());
        if (null != _modelChanges.getSubmissionId()) {
            _changeRecord.setChangeSubmissionId(_modelChanges.getSubmissionId());
        }
        
        LOG.finest("Using MetadataRegistry for version " + _modelChanges.getBasisVersion());
        // Metadata is taken for the version the changes were built against, not for the current
        // store version.
        _metadataRegistry = _journalAccess.getMetadataRegistry(_modelChanges.getBasisVersion());
        initUncategorizedSubjects();
    }
    
    /**
     * Only creates entries; none of them gets an object change here, which happens later in
     * foundChild, promoteTLOs or fillRemaining.
     */
    private void initUncategorizedSubjects() {
        for (ChangeOperation co: _modelChanges.getOperations()) {
            _subjectInfoCache.add(new SubjectInfo(co.getSubjectCUri()));
        }
    }
    
    @Override
    MetadataRegistry getMetadataRegistry() {
        return _metadataRegistry;
    }
    
    @Override
    ChangeSet getChangeSet() {
        return _changeSet;
    }
    
    @Override
    void cleanup() {
        // Order matters: promoting and filling give every subject an object change, which
        // resolveChangeSet stamps and may rebuild when an existing set is joined; dependencies are
        // linked only after that rebuild, and conflicts are checked last against the final model
        // changes and cache.
        promoteTLOs();
        fillRemaining();
        resolveChangeSet();
        resolveDeletedObjectRefs();
        resolveObjectRefs();
        detectEditConflicts();
    }

    @Override
    void checkForConflicts() {
      // Same preparation as cleanup but without choosing a change set or linking dependencies, so
      // apart from creating object changes only the conflict check has an effect.
      promoteTLOs();
      fillRemaining();
      detectEditConflicts();
    }
    
    @Override
    InstanceAccess getSession() {
        return _session;
    }
    
    @Override
    void foundChild(CUri child, CUri parent) {
        SubjectInfo parentInfo = _subjectInfoCache.infoFor(parent);
        if (null == parentInfo) {
            parentInfo = new SubjectInfo(parent);
            _subjectInfoCache.add(parentInfo);
        }
        
        ObjectChangeImpl objectChange = parentInfo.getObjectChange();
        
        if (null == objectChange) {
            // When the changes carry no rdf:type for the parent, fillForParent reads its type and
            // label from the store and marks it MODIFY.
            objectChange = ObjectChangeImpl.create(getSession(), null, parent);
            if (null != _info.getUser()) {
                objectChange.setCreatedBy(_info.getUser());
            }
            fillForParent(parentInfo, objectChange);
        } 
        
        SubjectInfo childInfo = _subjectInfoCache.infoFor(child);
        fillFor(childInfo, objectChange);
    }
    
    /**
     * Fills a top-level object change from its SubjectInfo; a parent without an rdf:type in this
     * commit is not being added, so loadFor reads it from the store before its change type is
     * copied.
     */
    private void fillForParent(SubjectInfo parent, ObjectChangeImpl objectChange) {
        objectChange.setTopLevelCUri(parent.getSubject());
        if (! parent.hasRdfType()) {
            loadFor(parent);
        }
        
        objectChange.setChangeType(parent.getChangeType());
        
        // A label from the changes wins; otherwise the bracketed subject is used, e.g. subject
        // urn:a gives "[urn:a]".
        String label = null != parent.getLabel() ?
                            parent.getLabel() :
                         defaultLabel(parent.getSubject());
                          
        objectChange.setLabel(label);
        objectChange.setTypeCUri(parent.getRdfType());
        
        fillFor(parent, objectChange);
    }
    
    /**
     * Copies the subject's deleted references and affected ontologies onto the object change and
     * records the change on the info, so a child adds to its parent's object change instead of
     * getting its own.
     */
    private void fillFor(SubjectInfo info, ObjectChangeImpl objectChange) {
        for (CUri deletedRef: info.getDeletedObjectRefs()) {
            objectChange.addDeletedObjectRef(deletedRef);
        }
        for (CUri affectedOnt: info.getAffectedOntologies()) {
            objectChange.addAffectedOntology(affectedOnt);
        }
        info.setObjectChange(objectChange);
    }
    
    /**
     * Reads the stored object through the read-only session; it exists already, so the change type
     * is MODIFY, and a label already found among the changes beats the stored rdfs:label.
     */
    private void loadFor(SubjectInfo parent) {
        InstanceAccess session = getReadOnlySession();
        IPersistedInternal ipi = (IPersistedInternal) session.load(parent.getSubject());
        parent.setChangeType(Change.ChangeType.MODIFY);
        String label = null != parent.getLabel() ?
                                parent.getLabel() :
                         labelFor(ipi);
        parent.setLabel(label);
        parent.setRdfType(ipi.getType());
        // ontologyFor can return null here when the stored object has no ontology property.
        parent.addAffectedOntology(ontologyFor(ipi));
    }

    /**
     * Picks a label in three steps: no rdfs:label gives the bracketed object id, a multilingual
     * value is rendered in the root locale, and any other value is converted to a string from its
     * first stored value.
     */
    private static String labelFor(IPersistedInternal ipi) {
        StoredSet ss = ipi.getProperty(RdfsConstants.RDFS_LABEL_CURI);
        if (ss.isEmpty()) {
            return defaultLabel(ipi.getObjectId());
        } else {
            MLString mlString = ss.asMLString();
            if (null != mlString) {
                return mlString.toString(LocaleUtils.rootULocale());
            } else {
                return (String) R2J.convert(ss.getOne(), String.class);
            }
        }
    }

    private static String defaultLabel(CUri id) {
        return "[" + id + "]";
    }
    
    /**
     * Turns the lexical form of the object's ontology property into a CUri; when the property is
     * absent or empty it logs a warning and returns null.
     */
    private static CUri ontologyFor(IPersistedInternal ipi) {
        StoredSet ss = ipi.getProperty(BaseOntology.Properties.ONTOLOGY_CURI);
        if (null != ss && !ss.isEmpty()) {
            TypedLexicalValue tlv = ss.getOne();
            return CUri.create((String)R2J.convert(tlv, String.class));
        } else {
            LOG.warning("Could not find affected ontology for Top Level Object: " + ipi.getId());
            return null;
        }
    }
    
    /**
     * Every cache entry reported as a top-level candidate gets a new object change of its own in
     * the caller's session.
     */
    private void promoteTLOs() {
        for (SubjectInfo candidate: _subjectInfoCache.topLevelCandidates()) {
            ObjectChangeImpl objectChange = ObjectChangeImpl.create(_session, null, candidate.getSubject());
            if (null != _info.getUser()) {
                objectChange.setCreatedBy(_info.getUser());
            }
            fillForParent(candidate, objectChange);
        }
    }
    
    /**
     * Handles subjects still without an object change, such as children whose parent is not named
     * in the changes. Each is traced to its top-level object in the store; if that object already
     * has an object change in the cache the subject joins it, otherwise a MODIFY change is built
     * from the stored type and label.
     */
    private void fillRemaining() {
        InstanceAccess readOnly = getReadOnlySession();
        for (SubjectInfo info: _subjectInfoCache.withoutObjectChange()) {
            IPersistedInternal ipi = (IPersistedInternal) topLevelForCUri(info.getSubject(), readOnly);
            ObjectChangeImpl objectChange = _subjectInfoCache.forSubject(ipi.getObjectId());
            if (null == objectChange) {
                objectChange = ObjectChangeImpl.create(_session, null, ipi.getObjectId());
                if (null != _info.getUser()) {
                    objectChange.setCreatedBy(_info.getUser());
                }
                objectChange.setChangeType(Change.ChangeType.MODIFY);
                objectChange.setTypeCUri(ipi.getType());
                objectChange.setLabel(labelFor(ipi));
                
                // Added to the subject's info before fillFor so that fillFor copies it into the
                // new object change.
                info.addAffectedOntology(ontologyFor(ipi));
            }
            fillFor(info, objectChange);
        }
    }
    
    /**
     * Chooses the change set, then stamps it and every object change with the change record, the
     * change set, and the record's creation time as modified time.
     */
    private void resolveChangeSet() {
        _changeSet = loadChangeSet();
        CUri csId = CUri.create(_changeSet.getId());
        CUri crId = CUri.create(_changeRecord.getId());
        
        if (null != _info.getComment()) {
            _changeSet.setComment(_info.getComment());
        }
        // An existing set keeps its original creator; only a set without one takes the current
        // user.
        if (null == _changeSet.getCreatedBy() && null != _info.getUser()) {
            _changeSet.setCreatedBy(_info.getUser());
        }
        _changeSet.setModified(_changeRecord.getCreated());
        if (null != _info.getUser()) {
            _changeSet.setModifiedBy(_info.getUser());
        }
        
        // Reads the cache after loadChangeSet, which may have replaced the cache and its object
        // changes while merging into an existing set.
        for (ObjectChangeImpl objectChange: _subjectInfoCache.allObjectChanges()) {
            objectChange.addTracksChangesIn(crId);
            objectChange.setBelongsIn(csId);
            objectChange.setModified(_changeRecord.getCreated());
            if (null != _info.getUser()) {
                objectChange.setModifiedBy(_info.getUser());
            }
        }
    }
    
    /**
     * Decides which change set this commit joins from the ids of non-terminal sets already
     * touching the changed top-level objects, the deleted subjects or the referenced objects. More
     * than one id is refused; exactly one must be a draft and agree with any requested id, and it
     * is merged with these changes; with none, the requested set or a new one is used.
     */
    private ChangeSetImpl loadChangeSet() {
        TripleStore tripleStore = _journalAccess.getTripleStore();
        String requestedChangeSetId = _info.getChangeSetId();

        // may return null
        ChangeSetImpl requestedChangeSet = findRequestedChangeSet(requestedChangeSetId);
        
        Set<CUri> tlos = _subjectInfoCache.allTopLevelObjects();
        Set<String> changeSets = ChangeSet.listNonTerminalChangeSetIdsForTLOs(tlos, tripleStore);
        addObjectChangesForDeletedObjects(changeSets);

        addObjectChangesForObjectRefs(changeSets, tlos);
        
        // For example, changed objects already tracked in sets S1 and S2 would make the commit
        // span both, which is refused.
        if (changeSets.size() > 1) {
            throwSpanningException(changeSets);
        } else if (changeSets.size() == 1) {
            // We've got only one non-terminal change set that will be involved
            
            String loadedId = changeSets.iterator().next();
            // A commit carrying a submission id may not join an existing change set at all.
            checkIsolationRqd(_modelChanges.getSubmissionId(), loadedId);
            checkRqstVsRqd(requestedChangeSetId, loadedId);
            
            ChangeSetImpl changeSet = ChangeSetImpl.load(loadedId, _session, tripleStore);
            checkDraftState(changeSet);
            
            return resolveObjectChangesForExisting(changeSet);
        }
    
    	ChangeSetImpl newCS;
        // Reached only when no non-terminal change set touches the changed, deleted or referenced
        // objects.
        if (null != requestedChangeSet) {
            newCS = requestedChangeSet;
        } else {
            newCS = ChangeSetImpl.create(_session, tripleStore);
            
            String label = null != _info.getLabel() ?
                                _info.getLabel() :
                             TLNS.getSnippet("changeset.default-label").toString();
            newCS.setLabel(label);
            
            if (null != _info.getUser()) {
                newCS.setCreatedBy(_info.getUser());
            }
        }
    
        return newCS;
    }

    /**
     * Returns null when no id was requested; otherwise loads the set and throws
     * PendingChangesException unless its current state is DRAFT.
     */
    private ChangeSetImpl findRequestedChangeSet(String requestedChangeSetId) {
      TripleStore tripleStore = _journalAccess.getTripleStore();
	  ChangeSetImpl requestedChangeSet = null;
        if (null != requestedChangeSetId) {
            requestedChangeSet = ChangeSetImpl.load(requestedChangeSetId, _session, tripleStore);
            if (!requestedChangeSet.getCurrentState().equals(ChangeSet.Status.DRAFT)) {
                throw new PendingChangesException(
                        TLNS.getMessage("changeset.pending-changes.not-editable",
                                new Object[]{requestedChangeSet.getPublicId()}),
                                requestedChangeSet.getPublicId());
            }
        }
      return requestedChangeSet;
    }

    /**
     * Rebuilds the commit as the union of the existing set's governed changes and the new ones,
     * letting GovernedChanges cancel opposing operations. Every object change made so far is
     * deleted and the cache is rebuilt from the merged operations by re-running the visitors,
     * promotion and filling; the set's old object changes are then reconciled with the new ones.
     */
    private ChangeSetImpl resolveObjectChangesForExisting(ChangeSetImpl changeSet) {
        //
        // We will keep the existing ChangeSet, but incorporate changes from second one.
        // There may be some cancellation to do.
        //
        GovernedChanges gc = changeSet.allGovernedChanges();
        gc.incorporate(new GovernedChanges(_modelChanges));
        
        ModelChanges modelChanges = new ModelChanges();
        modelChanges.addAllOperations(gc.asModelChanges().getOperations());
        // The basis version is carried over so that conflict detection still compares against the
        // submitter's starting version.
        modelChanges.setBasisVersion(_modelChanges.getBasisVersion());
        
        _modelChanges = modelChanges;

        for (ObjectChangeImpl oc: _subjectInfoCache.allObjectChanges()) {
            // Deleted before the cache is replaced, since afterwards they could no longer be
            // reached through it.
            oc.deleteFor(_session);
        }
        
        _subjectInfoCache = new SubjectInfoCache();
        initUncategorizedSubjects();

        revisitModelChanges(modelChanges);
        promoteTLOs();
        fillRemaining();
        
        //
        // Now, at this point, we have a whole new crop of SubjectInfo
        // which has determined the final form cleaned-up ModelChanges
        // which incorporates the incrementals from two changesets. But
        // we still have a tangle of old ObjectChanges to iterate through
        // and either delete or update.
        //
        
        updateOrDeleteObjectChangesFor(changeSet);
        
        return changeSet;
    }

    /**
     * Visitors run in this order: rdf:type, labels, object references, affected ontologies, then
     * top-level-parent predicates; ObjectRefVisitor and TLPPredicateVisitor are handed this state
     * object as well as or instead of the cache.
     */
    private void revisitModelChanges(ModelChanges modelChanges) {
        modelChanges.visit(new RdfTypeVisitor(_subjectInfoCache));
        modelChanges.visit(new RdfLabelVisitor(_subjectInfoCache));
        modelChanges.visit(new ObjectRefVisitor(this, _subjectInfoCache));
        modelChanges.visit(new AffectedOntologyVisitor(_subjectInfoCache));
        modelChanges.visit(new TLPPredicateVisitor(this));
    }

    /**
     * An existing object change whose top-level object is still changed absorbs the freshly built
     * one, which is deleted while the existing change takes its place in the cache, so the set
     * keeps its original object changes. Existing changes whose top-level object dropped out, for
     * example because operations cancelled each other, are deleted.
     */
    private void updateOrDeleteObjectChangesFor(ChangeSetImpl changeSet) {
        Map<CUri, ObjectChange> existingOCs = changeSet.getObjectChanges();
        Set<CUri> tlos = _subjectInfoCache.allTopLevelObjects();
        for (ObjectChange existingOC: existingOCs.values()) {
            CUri tlc = existingOC.getTopLevelCUri();
            if (tlos.contains(tlc)) {
                ObjectChangeImpl createdOC = _subjectInfoCache.forSubject(tlc);
                if (null == createdOC) {
                    // Unknown case -- deleted and we don't know
                    // about it? If we hit this, delete the ObjectChange
                    ((ObjectChangeImpl)existingOC).deleteFor(_session);
                } else {
                    ((ObjectChangeImpl)existingOC).merge(createdOC);
                    createdOC.deleteFor(_session);
                    _subjectInfoCache.replaceObjectChange((ObjectChangeImpl)existingOC);
                }
            } else {
                // Since existingOC's tlo isn't in the new SubjectInfoCache, we can Delete.
                ((ObjectChangeImpl)existingOC).deleteFor(_session);
            }
            
        }
    }

    /**
     * Same DRAFT test as findRequestedChangeSet, applied to the set reached through the changed
     * objects.
     */
    private static void checkDraftState(ChangeSet changeSet) {
        if (! ChangeSet.Status.DRAFT.equals(changeSet.getCurrentState())) {
            throw new PendingChangesException(
                    TLNS.getMessage("changeset.pending-changes.not-editable",
                                        new Object[]{changeSet.getPublicId()}),
                                        changeSet.getPublicId());
        }
    }

    /**
     * Any non-null submission id throws; it is called only once an existing set has been found.
     */
    private static void checkIsolationRqd(String submissionId, String loadedId) {
        if (null != submissionId) {
            throw new IsolationRequiredException(
                    TLNS.getMessage("changeset.edits.isolation-required-with-submission-id",
                            new Object[]{submissionId, loadedId}),
                    submissionId, loadedId);
        }
    }

    /**
     * Passes when nothing was requested or when the request names the set that is required anyway.
     */
    private static void checkRqstVsRqd(String requestedChangeSetId, String loadedId) {
        if (null != requestedChangeSetId && ! loadedId.equals(requestedChangeSetId)) {
            throw new RequiredChangeSetException(
                    TLNS.getMessage("changeset.edits.requested-differs-from-required",
                            new Object[]{requestedChangeSetId, loadedId}),
                    requestedChangeSetId, loadedId);
        }
    }

    private static void throwSpanningException(Set<String> changeSets) {
        StringBuffer sb = new StringBuffer();
        for (String csId: changeSets) {
            sb.append(csId);
            sb.append(", ");
        }
        // Drops the trailing separator; ids a and b give "a, b, " and then "a, b". At least two
        // ids are present here, so the length never goes below zero.
        String csIds = sb.substring(0, sb.length() - 2);
        throw new ChangeSetSpanningException(
                TLNS.getMessage("changeset.edits.spanning-more-than-one", new Object[]{csIds}),
                changeSets);
    }

    /**
     * Maps each referenced object to a top-level object, using the reference itself when it is a
     * changed top-level object and otherwise resolving it through the store, then adds the set ids
     * listed for those objects to changeSets in place.
     */
    private void addObjectChangesForObjectRefs(Set<String> changeSets, Set<CUri> knownTlos) {
        TripleStore tripleStore = _journalAccess.getTripleStore();
        Set<CUri> refs = _subjectInfoCache.allObjectRefs();
        if (refs.size() > 0) {
            Set<CUri> tlosForObjectRefs = new HashSet<CUri>(refs.size());
            for (CUri ref: refs) {
                CUri tlo;
                if (knownTlos.contains(ref)) {
                    tlo = ref;
                } else {
                    LOG.finest("Unknown TLO for Object Reference: " + ref);
                    tlo = topLevelForCUri(ref, getReadOnlySession()).getObjectId();
                }
                tlosForObjectRefs.add(tlo);
            }
            Set<String> forRefs = ChangeSet.listNonTerminalForObjectRefs(tlosForObjectRefs, tripleStore);
            changeSets.addAll(forRefs);
        }
    }

    /**
     * Adds to changeSets, in place, the non-terminal set ids listed for the subjects deleted in
     * this commit.
     */
    private void addObjectChangesForDeletedObjects(Set<String> changeSets) {
        TripleStore tripleStore = _journalAccess.getTripleStore();
        Set<CUri> deletedObjects = _subjectInfoCache.allDeletedSubjects();
        if (deletedObjects.size() > 0) {
            Set<String> forDeleted = ChangeSet.listNonTerminalForDeletedRefs(deletedObjects, tripleStore);
            changeSets.addAll(forDeleted);
        }
    }
    
    /**
     * When a subject drops a reference to an object that has its own object change, that object
     * change is made to depend on the referring subject's change; fillRemaining has run by now, so
     * every info has an object change.
     */
    private void resolveDeletedObjectRefs() {
        for (SubjectInfo info: _subjectInfoCache.allInfo()) {
            for (CUri dor: info.getDeletedObjectRefs()) {
                ObjectChangeImpl oc = _subjectInfoCache.forSubject(dor);
                if (null != oc) {
                    oc.addDependsOn(CUri.create(info.getObjectChange().getId()));
                }
            }
        }
    }

    /**
     * Finds each referenced object's change directly or through its top-level object, skipping
     * objects with neither. If that change is an ADD or MODIFY, every subject referring to it
     * depends on it: if X refers to a newly added Y, X's object change depends on Y's. A DELETE
     * change adds no dependency here.
     */
    private void resolveObjectRefs() {
        for (CUri ref: _subjectInfoCache.allObjectRefs()) {
            ObjectChangeImpl forRef = _subjectInfoCache.forSubject(ref);
            if (null == forRef) {
                IPersistedInternal ipi = (IPersistedInternal) topLevelForCUri(ref, getReadOnlySession());
                forRef = _subjectInfoCache.forSubject(ipi.getObjectId());
            
                if (null == forRef) {
                    LOG.finest("An ObjectChange for reference " + ref + " could not be found.");
                } 
            } 
            if (null == forRef) {
                continue;
            }
        
            if ((Change.ChangeType.ADD.equals(forRef.getChangeType())
                    || Change.ChangeType.MODIFY.equals(forRef.getChangeType()))) {
                for (CUri subject: _subjectInfoCache.subjectsReferringTo(ref)) {
                    ObjectChangeImpl forSubject = _subjectInfoCache.forSubject(subject);
                    if (null != forSubject) {
                        forSubject.addDependsOn(CUri.create(forRef.getId()));
                    }
                }
            }
        }
    }

    /**
	 * Checks the triples committed after the session's basis version for
	 * conflicts with this change, and throws an EditConflictException if
	 * any are found.
	 */
	private void detectEditConflicts() {
		// With no commits since the basis nothing can conflict: if basis and tip are both 42, the
		// checks are skipped.
		TripleStore store = _journalAccess.getTripleStore();
		long basis = _modelChanges.getBasisVersion();
		long tip = store.getCurrentVersion();
		
		if (tip == basis) {
            LOG.fine("Sequential commit; no conflict detection will be performed");
            return;
        }
		
		if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Current TIP " + tip + " is later than session's basis " + basis + "; conflict checks will be performed");
        }
		
		if (_editConflictExp == null)
		    _editConflictExp = new EditConflictException(new ArrayList<ConflictDetails>());
		
		// look for new references on delete        
		newReferenceOnDelete(store, basis, tip);	
		// look for referencing deleted object
		referencingDeleted(store, basis, tip);
		// look for change-change conflicts
		changeChangeConflict(store, basis, tip);
		
		// All three checks run before throwing, so one exception reports every conflict type
		// found.
		if (_editConflictExp.getConflictDetails().size() > 0)
				throw _editConflictExp;
	}

	/**
	 * Accepts strings or CUris and turns each, through toString, into a CUri entry of the given
	 * type.
	 */
	private void addConflictDetails(Set<?> conflicted, ConflictDetails.ConflictType type) {
	    List<ConflictDetails> details = _editConflictExp.getConflictDetails();
        for (Object tlo: conflicted) {
            ConflictDetails conflict = new ConflictDetails(CUri.create(tlo.toString()), type);
            details.add(conflict);
        }
	}

	/**
	 * Reports a changed top-level object as MODIFIED_SINCE_BASIS when a triple on it, or on a
	 * child pointing to it through the top-level-parent property, was asserted after the basis or
	 * retracted after the basis up to the tip. Each of the four queries returns the top-level
	 * object in its first result column, so the union yields just the conflicting objects.
	 */
	private void changeChangeConflict(TripleStore store, long basis, long tip) {
	    Set<CUri> topLevelUris = _subjectInfoCache.allTopLevelObjects();
	    if (topLevelUris.isEmpty()) {
	        return;
	    }
	    
        // One value list shared by all four queries, so each is limited to the objects this commit
        // changes.
        OneOfConstraint oneOfAllChangedTLOs = new OneOfConstraint();
	    for (CUri tlo: topLevelUris) {
	        oneOfAllChangedTLOs.addValue("http://www.w3.org/2001/XMLSchema#anyURI", tlo.toString());
	    }
	    
        TripleQuery query1 = new TripleQuery();
        QueryArc tloArc1 = query1.arc("?s", "?p", "?o");
        tloArc1.getSubject().setConstraint(oneOfAllChangedTLOs);
        // Triples on the top-level objects whose start version is after the basis, i.e. asserted
        // by a later commit.
        RangeConstraint.GREATER_THAN.restrict(tloArc1.getStartConstraint(), basis);
        query1.addResult(tloArc1.getSubject());
        
        TripleQuery query2 = new TripleQuery();
        QueryArc tloArc2 = query2.arc("?s", "?p", "?o");
        tloArc2.getSubject().setConstraint(oneOfAllChangedTLOs);
        // Triples retracted in the range basis < end <= tip.
        RangeConstraint.GREATER_THAN.restrict(tloArc2.getEndConstraint(), basis);
        RangeConstraint.LESS_EQUAL.restrict(tloArc2.getEndConstraint(), tip);
        query2.addResult(tloArc2.getSubject());
        
        TripleQuery query3 = new TripleQuery();
        QueryArc childArc3a = query3.arc("?child", "?p", "?o");
        // The second arc links each child to its top-level parent so the parent, not the child, is
        // returned.
        QueryArc childArc3b = query3.arc("?child", "?tlp", "?parent");
        childArc3b.getPredicate().setExact(
                "http://www.w3.org/2001/XMLSchema#anyURI",
                BaseOntology.Properties.TOP_LEVEL_PARENT_CURI.toString());
        childArc3b.getObject().setConstraint(oneOfAllChangedTLOs);
        RangeConstraint.GREATER_THAN.restrict(childArc3a.getStartConstraint(), basis);
        query3.addResult(childArc3b.getObject());
        
        // These are the triples on such child objects that were retracted after the basis, up to
        // and including the tip.
        TripleQuery query4 = new TripleQuery();
        QueryArc childArc4a = query4.arc("?child", "?p", "?o");
        QueryArc childArc4b = query4.arc("?child", "?tlp", "?parent");
        childArc4b.getPredicate().setExact(
                "http://www.w3.org/2001/XMLSchema#anyURI",
                BaseOntology.Properties.TOP_LEVEL_PARENT_CURI.toString());
        childArc4b.getObject().setConstraint(oneOfAllChangedTLOs);
        RangeConstraint.GREATER_THAN.restrict(childArc4a.getEndConstraint(), basis);
        RangeConstraint.LESS_EQUAL.restrict(childArc4a.getEndConstraint(), tip);
        query4.addResult(childArc4b.getObject());
        
        // Result column 1 is the first result added to each query, the top-level object.
        TripleResultSet result = store.resultsForQuery(query1.union(query2).union(query3).union(query4));
        if (result.size() > 0) {
            Set<String> resultSet = result.lexicalSet(1);
            addConflictDetails(resultSet, ConflictDetails.ConflictType.MODIFIED_SINCE_BASIS);
        }
	}
	
	/**
	 * Finds triples asserted after the basis whose object is a subject this commit deletes and
	 * whose predicate is an owl:ObjectProperty, meaning a later commit began referring to it.
	 * Those deleted objects are mapped to their top-level objects and reported as
	 * NEW_REFERENCES_ON_DELETE.
	 */
	private void newReferenceOnDelete(TripleStore store, long basis, long tip) {
	    Set<CUri> deletedTlos = _subjectInfoCache.allDeletedSubjects();
        if (deletedTlos.isEmpty()) {
            return;
        }
        
        OneOfConstraint constraint = new OneOfConstraint();
        for(CUri tlo: deletedTlos) {
            constraint.addValue("http://www.w3.org/2001/XMLSchema#anyURI", tlo.toString());
        }
	    
	    TripleQuery queryA = new TripleQuery();
		QueryArc arcA1 = queryA.arc("?s", "?p", "?o");
		arcA1.getObject().setConstraint(constraint);
		RangeConstraint.GREATER_THAN.restrict(arcA1.getStartConstraint(), basis);
			
		// Joins on the predicate so only object properties count as references, not datatype
		// values that happen to match.
		QueryArc arcA2 = queryA.arc("?p", "<rdf:type>", "<owl:ObjectProperty>");
		arcA2.getPredicate().setExact("http://www.w3.org/2001/XMLSchema#anyURI", OwlTypeUris.RDF_TYPE_CURI);
		arcA2.getObject().setExact("http://www.w3.org/2001/XMLSchema#anyURI", OwlTypeUris.OWL_OBJECT_PROPERTY_CURI);
		
		queryA.addResult(arcA1.getObject());
		
		TripleResultSet result = store.resultsForQuery(queryA);
		if (result.size() > 0) {
			// TODO: there could be some "accumulation" processing ... both here and in the exception construct
			Set<CUri> resultSet = this.topLevelParentsFor(result.lexicalSet(1));
			addConflictDetails(resultSet, ConflictDetails.ConflictType.NEW_REFERENCES_ON_DELETE);
		}
	}

    /**
     * Accepts CUris or strings and maps each through its cache entry to its top-level object;
     * every subject passed in must have an entry in the cache.
     */
    private Set<CUri> topLevelParentsFor(Set<?> lexicalSet) {
        Set<CUri> topLevels = new HashSet<CUri>();
        
        for (Object subject: lexicalSet) {
            CUri subjectUri = (subject instanceof CUri) ?
                                    (CUri) subject :
                                CUri.create(subject.toString());
            SubjectInfo info = _subjectInfoCache.infoFor(subjectUri);
            topLevels.add(info.getTLO());
        }
        
        return topLevels;
    }
    
    /*
     * Finds objects referenced by this change that no longer exist at the
     * current tip; each subject referring to one of them is a conflict.
     */
    private void referencingDeleted(TripleStore store, long basis, long tip) {
        // objects referenced in this change
        Set<CUri> allObjectRefs = _subjectInfoCache.allObjectRefs();
        // exclude objects created in this change
        Set<CUri> newSubjectsAdded = new HashSet<CUri>();
        // Subjects given an rdf:type by this commit are new, so no other commit can have deleted
        // them; after a merge these operations include the joined set's earlier ones.
        List<ChangeOperation> operations = _modelChanges.getOperations();
        for (ChangeOperation op: operations) {
            if (op instanceof AddChange && op.getPropertyCUri().equals(OwlTypeUris.RDF_TYPE_CURI)) {
                newSubjectsAdded.add(op.getSubjectCUri());
            }
        }
        
        allObjectRefs.removeAll(newSubjectsAdded);
        
        if (allObjectRefs.isEmpty()) {
            return;
        }
        
        // find those referenced and not deleted
        OneOfConstraint constraint = new OneOfConstraint();
        for(CUri tlo: allObjectRefs) {
            constraint.addValue("http://www.w3.org/2001/XMLSchema#anyURI", tlo.toString());
        }
        
        // setEffectiveAt(tip) asks for rdf:type triples in force at the tip, so an object deleted
        // by a later commit returns no row.
        TripleQuery query = new TripleQuery();
        QueryArc arc = query.arc("?s", "<rdf:type>", "?o");
        query.addResult(arc.getSubject());
        arc.getSubject().setConstraint(constraint);
        arc.getPredicate().setExact("http://www.w3.org/2001/XMLSchema#anyURI", OwlTypeUris.RDF_TYPE_CURI);
        arc.setEffectiveAt(tip);
        TripleResultSet result = store.resultsForQuery(query);
        
        // Referenced objects that still exist at the tip are not conflicts.
        
        if (result.size() > 0) {
            // For example, with references A and C left and only A still typed at the tip, C
            // remains as deleted.
            Set<CUri> subjectsNotDeleted = new HashSet<CUri>(result.listAs(1, CUri.class));
            allObjectRefs.removeAll(subjectsNotDeleted);
        }
        
        // after removal, any deleted object still referred to represents an error.
        
        if (allObjectRefs.size() > 0) {
            // Each subject referring to a deleted object is mapped to its top-level object, which
            // is reported as REFERENCING_DELETED.
            Set<CUri> conflictedTlos = new HashSet<CUri>();
            for (CUri referred: allObjectRefs) {
                Set<CUri> conflictingSubjects = _subjectInfoCache.subjectsReferringTo(referred);
                conflictedTlos.addAll(topLevelParentsFor(conflictingSubjects));
            }
            addConflictDetails(conflictedTlos, ConflictDetails.ConflictType.REFERENCING_DELETED);
        }
    }
    
    /**
     * Returns the object itself when it is not a child; a child is resolved by one hop through its
     * top-level-parent property, and when that property is missing a warning is logged and null is
     * returned.
     */
    private IPersistedObject topLevelForCUri(CUri cUri, InstanceAccess session) {
        IThing thing = session.load(cUri);
        if (! thing.isChildObject()) {
            return (IPersistedObject) thing;
        } else {
            StoredSet ss = ((IPersistedObject)thing).getProperty(BaseOntology.Properties.TOP_LEVEL_PARENT_CURI);
            if (null != ss) {
                // Only the first value of the top-level-parent property is used.
                CUri tlpCUri = CUri.create(ss.getOne().getLexicalForm());
                return load(tlpCUri, session);
            } else {
                MLMessage mlm = TLNS.getMLMessage("augmentation.could-not-find-top-level-parent");
                mlm.addArgument(thing);
                LOG.warning(mlm.toString());
                
                return null;
            }
        }
    }
    
    private IPersistedObject load(CUri cUri, InstanceAccess session) {
        return (IPersistedObject) session.load(cUri); 
    }
    
    /**
     * Opened once per instance and reused, so all store reads during one augmentation share a
     * single read-only session.
     */
    private InstanceAccess getReadOnlySession() {
        if (null == _readOnlySession) {
            _readOnlySession = _journalAccess.newReadOnlySession();
        }
        
        return _readOnlySession;
    }
    
    
    
}
