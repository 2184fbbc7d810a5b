package com.galvofen.wsf.triples.beans;

/**
 * A row of w_statement: one triple of a partition, live over [versionFrom, versionTo).
 */
public class StatementBean extends BaseBean {

    /** The end version of a statement that has not been retracted. */
    public static final Integer FOR_EVER = 2000000000;

    private Integer _versionFrom;
    private Integer _versionTo;
    private Integer _subjectId;
    private Integer _predicateId;
    private Integer _objectId;
    private Integer _objectType;
    private Integer _partitionId;

    public Integer getVersionFrom() {
        return _versionFrom;
    }

    public void setVersionFrom(Integer versionFrom) {
        _versionFrom = versionFrom;
    }

    public Integer getVersionTo() {
        return _versionTo;
    }

    public void setVersionTo(Integer versionTo) {
        _versionTo = versionTo;
    }

    public void setVersionFromAndTo(Integer versionFrom, Integer versionTo) {
        _versionFrom = versionFrom;
        _versionTo = versionTo;
    }

    public Integer getSubjectId() {
        return _subjectId;
    }

    public void setSubjectId(Integer subjectId) {
        _subjectId = subjectId;
    }

    public Integer getPredicateId() {
        return _predicateId;
    }

    public void setPredicateId(Integer predicateId) {
        _predicateId = predicateId;
    }

    public Integer getObjectId() {
        return _objectId;
    }

    public void setObjectId(Integer objectId) {
        _objectId = objectId;
    }

    /** @return the type code of the object's value profile */
    public Integer getObjectType() {
        return _objectType;
    }

    public void setObjectType(Integer objectType) {
        _objectType = objectType;
    }

    public Integer getPartitionId() {
        return _partitionId;
    }

    public void setPartitionId(Integer partitionId) {
        _partitionId = partitionId;
    }

    /** @return whether subject, predicate, object and object type are all set */
    public boolean isCompleteArc() {
        return null != _subjectId && null != _predicateId && null != _objectId && null != _objectType;
    }

    @Override
    public String toString() {
        return "Statement(" + getId() + ": " + _subjectId + " " + _predicateId + " " + _objectId + "/"
                + _objectType + " [" + _versionFrom + ", " + _versionTo + ") in " + _partitionId + ")";
    }
}
