/*
 * Holds one row of w_version, whose id is the version number, tying that version to a partition,
 * its submitter, time, submission and change list ids, and a schema namespace and revision. The
 * change time is always kept as a Timestamp whatever Date it is set from, and
 * markChangeTimeIfNeeded fills it in only while it is unset.
 */
package com.galvofen.wsf.triples.beans;

import java.sql.Timestamp;
import java.util.Date;

/**
 * A row of w_version: who changed a partition, when, and whether the change revised the schema.
 */
public class VersionRecordBean extends BaseBean {

    private Integer _partitionId;
    private String _submitter;
    private Timestamp _changeTime;
    private String _submissionId;
    private String _changeListId;
    private NamespaceBean _schemaNs;
    /**
     * A primitive, so it reads 0 until set.
     */
    private int _schemaRevision;

    /** @return the version number, which is the record's id */
    public Integer getVersionNumber() {
        return getId();
    }

    public Integer getPartitionId() {
        return _partitionId;
    }

    public void setPartitionId(Integer partitionId) {
        _partitionId = partitionId;
    }

    public String getSubmitter() {
        return _submitter;
    }

    public void setSubmitter(String submitter) {
        _submitter = submitter;
    }

    public Timestamp getChangeTime() {
        return _changeTime;
    }

    public void setChangeTime(Date changeTime) {
        // Copies the millisecond time into a new Timestamp, so later changes to the caller's Date
        // do not reach this record; null clears the time.
        _changeTime = (null == changeTime) ? null : new Timestamp(changeTime.getTime());
    }

    /** Sets the change time to now when none is set. */
    public void markChangeTimeIfNeeded() {
        // A time already present, even one set through setChangeTime, is kept.
        if (null == _changeTime) {
            _changeTime = new Timestamp(System.currentTimeMillis());
        }
    }

    public String getSubmissionId() {
        return _submissionId;
    }

    public void setSubmissionId(String submissionId) {
        _submissionId = submissionId;
    }

    public String getChangeListId() {
        return _changeListId;
    }

    public void setChangeListId(String changeListId) {
        _changeListId = changeListId;
    }

    public NamespaceBean getSchemaNs() {
        return _schemaNs;
    }

    public void setSchemaNs(NamespaceBean schemaNs) {
        _schemaNs = schemaNs;
    }

    public Integer getSchemaNamespaceId() {
        return (null == _schemaNs) ? null : _schemaNs.getId();
    }

    public void setSchemaNamespaceId(Integer id) {
        // A null id clears the schema namespace; any other id makes a namespace bean that carries
        // only that id.
        _schemaNs = NamespaceBean.withId(id);
    }

    public int getSchemaRevision() {
        return _schemaRevision;
    }

    public void setSchemaRevision(int schemaRevision) {
        _schemaRevision = schemaRevision;
    }
}
