package com.galvofen.wsf.modelstore.changes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What applying model changes gave: the version they were applied at, whether they failed, and
 * the causes of the failed conditions with the statements that made each fail.
 */
public class ApplyChangesReport {

    private final long _atVersion;
    private boolean _failure;
    private final Map<Object, List<ApplyChangesContext>> _causes =
        new LinkedHashMap<Object, List<ApplyChangesContext>>();

    public ApplyChangesReport(long atVersion) {
        _atVersion = atVersion;
    }

    public static ApplyChangesReport createForVersion(long version) {
        return new ApplyChangesReport(version);
    }

    public long getAtVersion() {
        return _atVersion;
    }

    public boolean isFailure() {
        return _failure;
    }

    public void setFailure(boolean failure) {
        _failure = failure;
    }

    public void addFailedAssertionCause(Object cause, ApplyChangesContext context) {
        List<ApplyChangesContext> contexts = _causes.get(cause);
        if (null == contexts) {
            contexts = new ArrayList<ApplyChangesContext>();
            _causes.put(cause, contexts);
        }
        contexts.add(context);
    }

    /** @return each cause with the contexts it failed in, in the order they were added */
    public Map<Object, List<ApplyChangesContext>> getFailedAssertionCauses() {
        return _causes;
    }

    @Override
    public String toString() {
        return "at version " + _atVersion + (_failure ? ", failed: " + _causes : "");
    }
}
