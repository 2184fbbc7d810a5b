package com.galvofen.framework.triples;

import com.galvofen.fabric.triples.Statement;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;

import java.util.Collection;
import java.util.List;

/**
 * A versioned store of triples.
 */
public interface TripleStore {

    long getCurrentVersion();

    /**
     * @return the new version
     * @throws ApplyChangesFailure when a condition fails; no version is then written
     */
    long applyChanges(TripleChanges changes);

    /**
     * @throws VersionMismatchException when the store is no longer at the version
     */
    VersionInfo applyChanges(TripleChanges changes, long atVersion);

    /** @return what applying the changes would give; the store is left unchanged */
    ApplyTripleChangesReport testChanges(TripleChanges changes);

    /** @return the net inserts and deletes from base to target, ending at target */
    TripleChanges listChanges(long baseVersion, long targetVersion);

    void revertToVersion(long version);

    VersionInfo getVersionInfo(long version);

    /** @return the VersionInfos from one version to the other, both included */
    List getVersionInfo(long fromVersion, long toVersion, boolean schemaOnly);

    VersionInfo findVersionForSubmission(String submissionId);

    VersionInfo findVersionForChangeList(String changeListId);

    List<Statement> allStatementsForSubject(long version, CUri subject);

    /** @return the Statements about the subject of every version */
    List allStatementsForSubjectIncludingRemoved(CUri subject);

    /** @return how many statements live at the version have their subject in the namespace */
    long countStatementsInNamespace(long version, CUri namespace);

    List<Statement> filteredStatementsForSubjects(long version, Collection<CUri> subjects, Collection<CUri> predicates);

    TripleResultSet resultsForQuery(TripleQuery query);

    List<TypedLexicalValue[]> resultsForQuery(SubsetSpecification spec);

    /** @return the rows as Object[]s of Java values */
    List allStatementsForQuery(SubsetSpecification spec);

    <T> T getFeature(Class<T> type);
}
