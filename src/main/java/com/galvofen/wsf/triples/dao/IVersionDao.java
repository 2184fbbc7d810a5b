/*
 * Declares the reads of a partition's version records and the writing of a new record. A record
 * can be read as the current one, by number, over a range, or as the one made for a submission or
 * change list, and schema changes can be found on either side of a base version.
 */
package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.VersionRecordBean;

import java.util.List;

/**
 * Access to the version records of a partition.
 */
public interface IVersionDao {

    VersionRecordBean writeVersionRecord(VersionRecordBean newVersion, Integer partitionId);

    VersionRecordBean getCurrentVersion(Integer partitionId);

    /**
     * TripleStoreImpl uses this both as its current version and for the expected-version check
     * before a write.
     */
    Integer getCurrentVersionNumber(Integer partitionId);

    VersionRecordBean getVersionRecord(Integer forVersion, Integer partitionId);

    List<VersionRecordBean> getVersionRecords(Integer fromVersion, Integer toVersion, boolean schemaOnly,
                                              Integer partitionId);

    VersionRecordBean findVersionForSubmission(String submissionId, Integer partitionId);

    VersionRecordBean findVersionForChangeList(String changeListId, Integer partitionId);

    VersionRecordBean findPreviousSchemaChange(Integer base, CUri namespace, Integer partitionId);

    VersionRecordBean findNextSchemaChange(Integer base, CUri namespace, Integer partitionId);

    void removeSchemaNamespace(VersionRecordBean vrb, Integer partitionId);
}
