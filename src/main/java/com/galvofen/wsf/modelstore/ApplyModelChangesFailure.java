/*
 * An unchecked exception that carries the report of a failed apply; its message appends the
 * report's text, so the version and the failed causes show in logs.
 */
package com.galvofen.wsf.modelstore;

import com.galvofen.wsf.modelstore.changes.ApplyChangesReport;

/**
 * Model changes were not applied; the report tells why.
 */
public class ApplyModelChangesFailure extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ApplyChangesReport _report;

    public ApplyModelChangesFailure(ApplyChangesReport report) {
        super("Changes not applied: " + report);
        _report = report;
    }

    public ApplyChangesReport getReport() {
        return _report;
    }
}
