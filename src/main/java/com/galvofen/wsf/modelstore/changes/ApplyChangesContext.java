/*
 * A mutable holder, filled in through its setters, that describes one statement behind a failed
 * condition: its subject, its predicate, two version bounds and its last writer.
 */
package com.galvofen.wsf.modelstore.changes;

import com.galvofen.wsf.support.uri.CUri;

/**
 * The statement a failed condition found, and who last wrote it.
 */
public class ApplyChangesContext {

    private CUri _involvedObject;
    private CUri _involvedProperty;
    /**
     * These stay 0, as the references stay null, until a setter runs.
     */
    private long _involvedVersionFrom;
    private long _involvedVersionTo;
    private String _lastUser;

    public CUri getInvolvedObject() {
        return _involvedObject;
    }

    public void setInvolvedObject(CUri involvedObject) {
        _involvedObject = involvedObject;
    }

    public CUri getInvolvedProperty() {
        return _involvedProperty;
    }

    public void setInvolvedProperty(CUri involvedProperty) {
        _involvedProperty = involvedProperty;
    }

    public long getInvolvedVersionFrom() {
        return _involvedVersionFrom;
    }

    public void setInvolvedVersionFrom(long involvedVersionFrom) {
        _involvedVersionFrom = involvedVersionFrom;
    }

    public long getInvolvedVersionTo() {
        return _involvedVersionTo;
    }

    public void setInvolvedVersionTo(long involvedVersionTo) {
        _involvedVersionTo = involvedVersionTo;
    }

    public String getLastUser() {
        return _lastUser;
    }

    public void setLastUser(String lastUser) {
        _lastUser = lastUser;
    }

    /**
     * Prints the versions as a half-open range, so object s, property p, versions 3 and 7 and user
     * u give s p [3,7) by u; unset fields print as null or 0.
     */
    @Override
    public String toString() {
        return _involvedObject + " " + _involvedProperty + " [" + _involvedVersionFrom + ","
                + _involvedVersionTo + ") by " + _lastUser;
    }
}
