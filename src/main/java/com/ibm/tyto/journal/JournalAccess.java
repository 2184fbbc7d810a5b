package com.ibm.tyto.journal;

/**
 * The journal of a working store: a store with this feature records each commit in a change set.
 */
public interface JournalAccess {
}
