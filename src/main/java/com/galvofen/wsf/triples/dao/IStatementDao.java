/*
 * Declares the statement reads and writes the triple store delegates to. Most methods take the
 * partition id directly, while the change-applying methods read it from the InternalChanges they
 * receive.
 */
package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.galvofen.wsf.triples.condition.IConditionEvaluator;

import java.util.List;
import java.util.Set;

/**
 * Access to the statements of a partition.
 */
public interface IStatementDao {

    List<StatementBean> listStatements(ListStatementPattern pattern, Integer partitionId);

    List<StatementBean> statementsInLogicalNamespace(Integer nsId, Integer version, Integer partitionId);

    Long countStatements(ListStatementPattern pattern, Integer partitionId);

    List<StatementBean> listInsertedStatements(Integer atVersion, Integer partitionId);

    VersionRecordBean subjectIntroducedAt(CUri statement, Integer partitionId);

    Integer applyChangesUnconditionally(InternalChanges changes);

    /**
     * TripleStoreImpl treats the returned number as the version the changes were written at. It
     * passes its StoreConditionEvaluator as the evaluator for the conditions that InternalChanges
     * carries.
     */
    Integer applyChanges(InternalChanges changes, IConditionEvaluator conditionEvaluator);

    Set<StatementBean> listNetDeletes(Integer baseVersion, Integer targetVersion, Integer partitionId);

    Set<StatementBean> listNetInserts(Integer baseVersion, Integer targetVersion, Integer partitionId);

    Integer revertToVersion(Integer version, Integer partitionId);

    void clonePartition(Integer sourcePartition, Integer targetPartition);
}
