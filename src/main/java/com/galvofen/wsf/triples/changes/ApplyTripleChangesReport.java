package com.galvofen.wsf.triples.changes;

import com.galvofen.wsf.triples.assertions.FailedTripleAssertionContext;

import java.util.ArrayList;
import java.util.List;

/**
 * What applying triple changes gave: the versions, and the conditions that failed.
 */
public class ApplyTripleChangesReport {

    private final long _atVersion;
    private int _writeVersion;
    private boolean _forcedFailure;
    private boolean _failure;
    private final List<FailedTripleAssertionCauseWithContext> _failedCauses =
        new ArrayList<FailedTripleAssertionCauseWithContext>();

    private ApplyTripleChangesReport(long atVersion) {
        _atVersion = atVersion;
    }

    /** @param atVersion the current version the changes were applied to */
    public static ApplyTripleChangesReport start(Integer atVersion) {
        return new ApplyTripleChangesReport(atVersion.longValue());
    }

    public long getAtVersion() {
        return _atVersion;
    }

    public int getWriteVersion() {
        return _writeVersion;
    }

    public void setWriteVersion(int writeVersion) {
        _writeVersion = writeVersion;
    }

    public boolean isForcedFailure() {
        return _forcedFailure;
    }

    public void setForcedFailure(boolean forcedFailure) {
        _forcedFailure = forcedFailure;
    }

    public boolean isFailure() {
        return _failure;
    }

    public void setFailure(boolean failure) {
        _failure = failure;
    }

    /**
     * @param cause the cause of the failed condition
     * @param contexts the List of FailedTripleAssertionContexts, one per offending statement
     */
    public void addFailedAssertionCause(Object cause, Object contexts) {
        for (Object context : (List) contexts) {
            _failedCauses.add(new FailedTripleAssertionCauseWithContext(cause, (FailedTripleAssertionContext) context));
        }
    }

    public List<FailedTripleAssertionCauseWithContext> getFailedAssertionCauses() {
        return _failedCauses;
    }
}
