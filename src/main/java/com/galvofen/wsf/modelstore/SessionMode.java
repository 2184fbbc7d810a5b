package com.galvofen.wsf.modelstore;

/**
 * How a session treats what it loads.
 */
public enum SessionMode {
    /** Creates, loads, edits and deletes instances. */
    READ_WRITE_SESSION,
    /** Marks what it loads read only. */
    READ_ONLY_SESSION,
    /** Commits only after a save or delete. */
    LEGACY_SESSION
}
