/*
 * Pairs an arc with the half-open range of versions it is live over. An arc inserted at version 3
 * and deleted at 5 is live at 3 and 4 but not at 5.
 */
package com.galvofen.fabric.triples;

import com.galvofen.framework.triples.VersionInfo;

/**
 * A stored triple with the versions it is live over, [from, to).
 */
public final class Statement {

    private final Arc _arc;
    private final VersionInfo _from;
    private final VersionInfo _to;

    public Statement(Arc arc, VersionInfo from, VersionInfo to) {
        _arc = arc;
        _from = from;
        _to = to;
    }

    public Arc asArc() {
        return _arc;
    }

    public VersionInfo getVersionFrom() {
        return _from;
    }

    public VersionInfo getVersionTo() {
        return _to;
    }

    @Override
    public String toString() {
        // Both versions must be non-null here, or printing throws.
        return _arc + " [" + _from.getVersionNumber() + ", " + _to.getVersionNumber() + ")";
    }
}
