/*
 * Persists a governance change set as a model-store instance and reads its related records back
 * through triple-store queries. create mints a unique CUri, builds the instance, then stamps a
 * counter-based public id, DRAFT state, creation time and UUID; load wraps an existing instance
 * and fails if it is missing. Setters write properties through the wrapped IPersistedInternal,
 * which the superclass reaches through getInternal. Object changes, change histories and change
 * records are found by querying for statements that link them to this change set's id, then loaded
 * through the session.
 */
package com.ibm.tyto.governance.impl;

import com.ibm.tyto.counter.Counter;
import com.ibm.tyto.governance.ChangeHistory;
import com.ibm.tyto.governance.ChangeSet;
import com.ibm.tyto.governance.ObjectChange;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.RangeConstraint;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.support.xsd.XsdDateTime;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.StatementBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public final class ChangeSetImpl extends ChangeSet {
    private final TripleStore _tripleStore;
    private final InstanceAccess _session;
    private final IPersistedInternal _internal;

    public ChangeSetImpl(IPersistedInternal internal, InstanceAccess session, TripleStore tripleStore) {
        _tripleStore = tripleStore;
        _session = session;
        _internal = internal;
    }

    @Override
    protected IPersistedInternal getInternal() {
        return _internal;
    }

    public void setPublicId(String publicId){
        setString(ChangeSetOntology.CHANGE_SET_PUBLIC_ID_PROPERTY, publicId);
    }

    /**
     * Unlike setModified, which uses setString, the created time goes through setTLV as a
     * string-typed value of the lexical form.
     */
    @Override
    public void setCreated(XsdDateTime xsdDateTime) {
        setTLV(ChangeSetOntology.CREATED_PROPERTY, TypedLexicalValue.forString(xsdDateTime.toLexical()));
    }

    public void setCreatedBy(String user) {
        setString(ChangeSetOntology.CREATED_BY_PROPERTY, user);
    }

    public void setModified(XsdDateTime xsdDateTime) {
        setString(ChangeSetOntology.MODIFIED_PROPERTY, xsdDateTime.toLexical());
    }

    public void setModifiedBy(String user) {
        setString(ChangeSetOntology.MODIFIED_BY_PROPERTY, user);
    }

    public void setLabel(String label) {
        setString(RdfsConstants.RDFS_LABEL_CURI, label);
    }

    public void setComment(String comment) {
        setString(RdfsConstants.RDFS_COMMENT_CURI, comment);
    }

    /**
     * External links are multi-valued: add and remove act on one value of the property and clear
     * drops them all, instead of one value replacing another.
     */
    public void addExternalLink(CUri externalLink) {
        getInternal().addProperty(ChangeSetOntology.EXTERNAL_LINK_PROPERTY, TypedLexicalValue.forUri(externalLink));
    }

    public void clearExternalLinks() {
        getInternal().clearProperty(ChangeSetOntology.EXTERNAL_LINK_PROPERTY);
    }

    public void removeExternalLink(CUri externalLink) {
        getInternal().removeProperty(ChangeSetOntology.EXTERNAL_LINK_PROPERTY, TypedLexicalValue.forUri(externalLink));
    }

    public void addTag(String tag) {
        getInternal().addProperty(ChangeSetOntology.TAGGED_BY_PROPERTY, TypedLexicalValue.forString(tag));
    }

    public void clearTags() {
        getInternal().clearProperty(ChangeSetOntology.TAGGED_BY_PROPERTY);
    }

    public void removeTag(String tag) {
        getInternal().removeProperty(ChangeSetOntology.TAGGED_BY_PROPERTY, TypedLexicalValue.forString(tag));
    }

    /**
     * Stores the status's ontology value rather than the Java enum itself.
     */
    public void setCurrentState(ChangeSet.Status governanceState) {
        setString(ChangeSetOntology.CHANGE_SET_STATE_PROPERTY, governanceState.getOntologyValue());
    }


    /**
     * Every value in every result row is treated as an object-change id and loaded; the map is
     * keyed by each one's top-level CUri. If two object changes share a top-level CUri, the one
     * later in the results replaces the earlier, and no matching statements yields an empty map.
     */
    @Override
    public Map<CUri, ObjectChange> getObjectChanges() {
        List<TypedLexicalValue[]> results = queryObjectChanges();
        Map<CUri, ObjectChange> objectChanges = new HashMap<>();
        for (TypedLexicalValue[] rowArray : results) {
            for (TypedLexicalValue value : rowArray) {
                ObjectChange oc = ObjectChange.loadById(value.getLexicalForm(), _session);
                objectChanges.put(oc.getTopLevelCUri(), oc);
            }
        }
        return objectChanges;
    }

    /**
     * Finds the subjects of belongs-in statements whose object is this change set, returning one
     * column of object-change ids.
     */
    private List<TypedLexicalValue[]> queryObjectChanges() {
        TripleQuery tripleQuery = new TripleQuery();
        final QueryArc belongsInArc = tripleQuery.arc("oc", "belongs-in", "cs");
        belongsInArc.getPredicate().setExact("http://www.w3.org/2001/XMLSchema#anyURI", ChangeSetOntology.BELONGS_IN_PROPERTY);
        belongsInArc.getObject().setExact("http://www.w3.org/2001/XMLSchema#anyURI", CUri.create(getId()));
        // only statements that are still current (end time is "for ever")
        RangeConstraint.GREATER_EQUAL.restrict(belongsInArc.getEndConstraint(), StatementBean.FOR_EVER);
        // Together with the lower bound above, this pins the end constraint to exactly FOR_EVER,
        // expressing equality as two range restrictions.
        RangeConstraint.LESS_EQUAL.restrict(belongsInArc.getEndConstraint(), StatementBean.FOR_EVER);
        tripleQuery.addResult(belongsInArc.getSubject().getSymbol());
        return executeTripleQuery(tripleQuery);
    }

    public void addChangeHistory(String changeHistoryId) {
        getInternal().addProperty(ChangeSetOntology.CHANGE_HISTORY_PROPERTY, TypedLexicalValue.forUri(CUri.create(changeHistoryId)));
    }

    /**
     * Loads each object of this change set's change-history statements as a ChangeHistoryImpl and
     * sorts them with ChangeHistory.BY_DATE. A TreeSet drops any entry its comparator ranks equal
     * to one already present, so histories that BY_DATE ranks equal keep only the first one added.
     */
    @Override
    public SortedSet<ChangeHistory> getChangeHistory() {
        final TripleQuery tripleQuery = new TripleQuery();
        final QueryArc changeHistoryArc = tripleQuery.arc("cs", "change-history-property", "?ch");
        changeHistoryArc.getSubject().setExact("http://www.w3.org/2001/XMLSchema#anyURI", CUri.create(getId()));
        changeHistoryArc.getPredicate().setExact("http://www.w3.org/2001/XMLSchema#anyURI", ChangeSetOntology.CHANGE_HISTORY_PROPERTY);
        tripleQuery.addResult(changeHistoryArc.getObject().getSymbol());
        SortedSet<ChangeHistory> ss = new TreeSet<ChangeHistory>(ChangeHistory.BY_DATE);
        TripleResultSet trs = _tripleStore.resultsForQuery(tripleQuery);
        List<String> ids = trs.listAs(1, String.class);
        for (String id : ids) {
            ss.add(ChangeHistoryImpl.load(id, _session));
        }
        return ss;
    }

    /**
     * Feeds the changes of each change record reachable from this change set into one
     * GovernedChanges, in query result order; with no records the newly built GovernedChanges is
     * returned untouched.
     */
    public GovernedChanges allGovernedChanges() {
        final GovernedChanges netChanges = new GovernedChanges();
        List<ChangeRecordImpl> records = listChangeRecords();
        for (ChangeRecordImpl rec : records) {
            netChanges.incorporate(rec.listChanges());
        }
        return netChanges;
    }

    /**
     * Two-arc join: object changes that belong in this change set, then the change records those
     * object changes track changes in. Unlike queryObjectChanges, no end-time constraint is
     * applied here.
     */
    private List<ChangeRecordImpl> listChangeRecords() {
        final TripleQuery tripleQuery = new TripleQuery();
        final QueryArc objectChange = tripleQuery.arc("oc", "belongs-in", "cs");
        objectChange.getPredicate().setExact("http://www.w3.org/2001/XMLSchema#anyURI", ChangeSetOntology.BELONGS_IN_PROPERTY);
        objectChange.getObject().setExact("http://www.w3.org/2001/XMLSchema#anyURI", CUri.create(getId()));
        final QueryArc changeRecordArc = tripleQuery.arc(objectChange.getSubject().getSymbol(), "tracks-changes-in", "cr");
        changeRecordArc.getPredicate().setExact("http://www.w3.org/2001/XMLSchema#anyURI", ChangeSetOntology.TRACKS_CHANGES_IN_PROPERTY);
        tripleQuery.addResult(changeRecordArc.getObject().getSymbol());
        final TripleResultSet trs = _tripleStore.resultsForQuery(tripleQuery);
        final List<ChangeRecordImpl> records = new ArrayList<ChangeRecordImpl>(trs.size());
        while (trs.next()) {
            final String changeRecordId = trs.getAs(1, String.class);
            final ChangeRecordImpl changeRecord = ChangeRecordImpl.load(changeRecordId, _session, _tripleStore);
            // The query result holds only the record id, so each loaded record is given its owning
            // change set id here.
            changeRecord.setChangeSetId(this.getId());
            records.add(changeRecord);
        }
        return records;
    }

    /**
     * Wrapping the query in a SubsetSpecification yields rows of typed lexical values instead of
     * the TripleResultSet that the direct query call returns.
     */
    private List<TypedLexicalValue[]> executeTripleQuery(TripleQuery tripleQuery) {
        SubsetSpecification spec = new SubsetSpecification();
        spec.setTripleQuery(tripleQuery);
        return _tripleStore.resultsForQuery(spec);
    }


    /**
     * Order matters: the instance must exist via operation.create before any setter runs, because
     * every setter writes through the internal it returns. The UUID is the fragment of the
     * generated CUri.
     */
    public static ChangeSetImpl create(InstanceAccess session, TripleStore tripleStore) {
        final CUri changeSetId = CUri.createUnique(ChangeSetOntology.BASE_INST_NS);
        final CreateThingOperation operation = session.createCreateOperation(changeSetId);
        operation.setOntType(ChangeSetOntology.CHANGE_SET_CLASS);
        final IPersistedInternal internal = (IPersistedInternal) operation.create();
        final ChangeSetImpl changeSet = new ChangeSetImpl(internal, session, tripleStore);
        changeSet.setPublicId(newChangeSetId(tripleStore));
        changeSet.setCurrentState(Status.DRAFT);
        changeSet.setCreated(new XsdDateTime(new Date()));
        changeSet.setUUID(changeSetId.getFragment());
        return changeSet;
    }

    /**
     * Draws the next number from the triple store's Counter feature under one fixed key, so a
     * counter value of 42 becomes the public id "42".
     */
    private static String newChangeSetId(final TripleStore tripleStore) {
        final Counter counter = tripleStore.getFeature(Counter.class);
        return Long.toString(counter.getNextId("ChangeSet-PublicID-{0}"));
    }

    /**
     * Throws a RuntimeException naming the id when the session reports no stored instance, instead
     * of returning a wrapper around a missing one.
     */
    public static ChangeSetImpl load(String id, InstanceAccess session, TripleStore tripleStore) {
        final IPersistedInternal internal = (IPersistedInternal) session.load(CUri.create(id));
        if (!internal.isExists()) {
            throw new RuntimeException("No such ChangeSet: " + id);
        }
        return new ChangeSetImpl(internal, session, tripleStore);
    }

}
