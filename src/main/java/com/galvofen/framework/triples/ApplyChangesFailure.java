package com.galvofen.framework.triples;

import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;

/**
 * Triple changes failed a condition, or were forced to fail; the report says which.
 */
public class ApplyChangesFailure extends RuntimeException {

    private final ApplyTripleChangesReport _report;

    public ApplyChangesFailure(ApplyTripleChangesReport report) {
        super(report.isForcedFailure() ? "Changes were forced to fail"
                : report.getFailedAssertionCauses().size() + " condition failures");
        _report = report;
    }

    public ApplyTripleChangesReport getApplyTripleChangesReport() {
        return _report;
    }
}
