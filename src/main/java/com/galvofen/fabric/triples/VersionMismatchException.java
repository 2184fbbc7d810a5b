package com.galvofen.fabric.triples;

/**
 * Changes were made against a version that is no longer the store's current one.
 */
public class VersionMismatchException extends RuntimeException {

    public VersionMismatchException(long expected, long current) {
        super("Changes were made at version " + expected + ", but the store is at version " + current);
    }
}
