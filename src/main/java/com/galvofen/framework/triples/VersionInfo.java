package com.galvofen.framework.triples;

import java.util.Date;

/**
 * A version of a triple store and when it was committed.
 */
public class VersionInfo {

    private final long _versionNumber;
    private final Date _commitTime;

    /** @param commitTime null for a version known only by its number */
    public VersionInfo(long versionNumber, Date commitTime) {
        _versionNumber = versionNumber;
        _commitTime = commitTime;
    }

    public long getVersionNumber() {
        return _versionNumber;
    }

    public Date getCommitTime() {
        return _commitTime;
    }
}
