package com.ibm.tyto.governance;

import com.ibm.tyto.governance.impl.ChangeSetImpl;
import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.tyto.query.model.OneOfConstraint;
import com.ibm.tyto.query.model.QueryArc;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * A set of changes to the working store that is governed as one: drafted, submitted, approved and
 * published to the runtime store, or cancelled. Its object changes name the top-level objects it
 * changes; their change records hold the changes themselves.
 */
public abstract class ChangeSet extends Change {

    /**
     * The states of a change set. DRAFT, PENDING and APPROVED are active; PUBLISHED and CANCELLED
     * are terminal.
     */
    public enum Status {
        DRAFT("Draft"), PENDING("Pending"), APPROVED("Approved"), PUBLISHED("Published"), CANCELLED("Cancelled");

        private final String _ontologyValue;

        Status(String ontologyValue) {
            _ontologyValue = ontologyValue;
        }

        /** @return the value stored for the state */
        public String getOntologyValue() {
            return _ontologyValue;
        }

        /** @throws IllegalArgumentException when the value is no state's */
        public static Status toStatus(String ontologyValue) {
            for (Status status : values()) {
                if (status._ontologyValue.equals(ontologyValue)) {
                    return status;
                }
            }
            throw new IllegalArgumentException("No change set state " + ontologyValue);
        }
    }

    /** @return a new DRAFT change set in the session, with the store's next public id */
    public static ChangeSet create(InstanceAccess session, TripleStore tripleStore) {
        return ChangeSetImpl.create(session, tripleStore);
    }

    /** @throws RuntimeException when no change set has the id */
    public static ChangeSet loadById(String changeSetId, InstanceAccess session, TripleStore tripleStore) {
        return ChangeSetImpl.load(changeSetId, session, tripleStore);
    }

    /**
     * @return the change set one of whose object changes tracks a change record with the
     *         submission id, or null
     */
    public static ChangeSet getChangeSetForChangeSubmissionId(String submissionId, InstanceAccess session,
                                                             TripleStore tripleStore) {
        long version = tripleStore.getCurrentVersion();
        TripleQuery query = new TripleQuery();
        QueryArc submitted = query.arc("cr", "submission-id", "id");
        submitted.getPredicate().setExact(TypedLexicalValue.XSD_ANY_URI, ChangeSetOntology.CHANGE_SUBMISSION_ID);
        submitted.getObject().setExact(TypedLexicalValue.XSD_STRING, submissionId);
        QueryArc tracks = query.arc("oc", "tracks-changes-in", "cr");
        tracks.getPredicate().setExact(TypedLexicalValue.XSD_ANY_URI, ChangeSetOntology.TRACKS_CHANGES_IN_PROPERTY);
        QueryArc belongsIn = query.arc("oc", "belongs-in", "cs");
        belongsIn.getPredicate().setExact(TypedLexicalValue.XSD_ANY_URI, ChangeSetOntology.BELONGS_IN_PROPERTY);
        for (QueryArc arc : query.getArcs()) {
            arc.setEffectiveAt(version);
        }
        query.addResult("cs");
        TripleResultSet results = tripleStore.resultsForQuery(query);
        return results.next() ? loadById(results.getAs(1, String.class), session, tripleStore) : null;
    }

    /** @return the ids of the active sets with an object change for one of the top-level objects */
    public static Set<String> listNonTerminalChangeSetIdsForTLOs(Set<CUri> tlos, TripleStore tripleStore) {
        return listNonTerminal(ChangeSetOntology.TOP_LEVEL_CURI_PROPERTY, tlos, tripleStore);
    }

    /** @return the ids of the active sets with an object change for one of the referenced top-level objects */
    public static Set<String> listNonTerminalForObjectRefs(Set<CUri> tlos, TripleStore tripleStore) {
        return listNonTerminal(ChangeSetOntology.TOP_LEVEL_CURI_PROPERTY, tlos, tripleStore);
    }

    /** @return the ids of the active sets with an object change that removes a reference to one of the objects */
    public static Set<String> listNonTerminalForDeletedRefs(Set<CUri> objects, TripleStore tripleStore) {
        return listNonTerminal(ChangeSetOntology.DELETED_OBJECT_REFS_PROPERTY, objects, tripleStore);
    }

    /**
     * @return the ids of the draft, pending or approved sets, at the current version, with an
     *         object change whose property holds one of the values
     */
    private static Set<String> listNonTerminal(CUri property, Set<CUri> values, TripleStore tripleStore) {
        Set<String> ids = new HashSet<String>();
        if (values.isEmpty()) {
            return ids;
        }
        OneOfConstraint oneOfValues = new OneOfConstraint();
        for (CUri value : values) {
            oneOfValues.addValue(TypedLexicalValue.XSD_ANY_URI, value.toString());
        }
        TripleQuery query = new TripleQuery();
        QueryArc holds = query.arc("oc", "property", "value");
        holds.getPredicate().setExact(TypedLexicalValue.XSD_ANY_URI, property);
        holds.getObject().setConstraint(oneOfValues);
        query.arc("oc", "belongs-in", "cs").getPredicate()
            .setExact(TypedLexicalValue.XSD_ANY_URI, ChangeSetOntology.BELONGS_IN_PROPERTY);
        QueryArc state = query.arc("cs", "state", "active-states");
        state.getPredicate().setExact(TypedLexicalValue.XSD_ANY_URI, ChangeSetOntology.CHANGE_SET_STATE_PROPERTY);
        state.getObject().setConstraint(new OneOfConstraint(TypedLexicalValue.XSD_STRING,
            Status.DRAFT.getOntologyValue(), Status.PENDING.getOntologyValue(), Status.APPROVED.getOntologyValue()));
        long version = tripleStore.getCurrentVersion();
        for (QueryArc arc : query.getArcs()) {
            arc.setEffectiveAt(version);
        }
        query.addResult("cs");
        ids.addAll(tripleStore.resultsForQuery(query).listAs(1, String.class));
        return ids;
    }

    /** @return the id shown to people: 1, 2, ... per working store */
    public String getPublicId() {
        return getString(ChangeSetOntology.CHANGE_SET_PUBLIC_ID_PROPERTY);
    }

    public Status getCurrentState() {
        return Status.toStatus(getString(ChangeSetOntology.CHANGE_SET_STATE_PROPERTY));
    }

    public String getLabel() {
        return getString(RdfsConstants.RDFS_LABEL_CURI);
    }

    public String getComment() {
        return getString(RdfsConstants.RDFS_COMMENT_CURI);
    }

    public Set<String> getTags() {
        return getStrings(ChangeSetOntology.TAGGED_BY_PROPERTY);
    }

    public Set<CUri> getExternalLinks() {
        return getCUris(ChangeSetOntology.EXTERNAL_LINK_PROPERTY);
    }

    /** @return the set's object changes by the top-level object each changes */
    public abstract Map<CUri, ObjectChange> getObjectChanges();

    /** @return the set's history entries, oldest first */
    public abstract SortedSet<ChangeHistory> getChangeHistory();
}
