package com.galvofen.wsf.support.uri;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

/**
 * A compact, immutable URI reference. Two CUris are equal when their text is equal.
 */
public final class CUri implements Serializable {

    private final String _uri;

    private CUri(String uri) {
        if (null == uri) {
            throw new IllegalArgumentException("uri cannot be null");
        }
        _uri = uri;
    }

    public static CUri create(String uri) {
        return new CUri(uri);
    }

    public static CUri create(URI uri) {
        return new CUri(uri.toString());
    }

    /**
     * A new URI in the given namespace whose local part is a random UUID.
     */
    public static CUri createUnique(CUri namespace) {
        return new CUri(namespace._uri + UUID.randomUUID());
    }

    public URI asUri() {
        return URI.create(_uri);
    }

    /**
     * The namespace part: up to and including the last '#', else the last '/', else the last ':'.
     */
    public CUri getNamespaceUri() {
        return new CUri(_uri.substring(0, localStart()));
    }

    /**
     * The local part that follows the namespace.
     */
    public String getFragment() {
        return _uri.substring(localStart());
    }

    private int localStart() {
        int at = _uri.lastIndexOf('#');
        if (at < 0) {
            at = _uri.lastIndexOf('/');
        }
        if (at < 0) {
            at = _uri.lastIndexOf(':');
        }
        return at + 1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CUri && _uri.equals(((CUri) obj)._uri);
    }

    @Override
    public int hashCode() {
        return _uri.hashCode();
    }

    @Override
    public String toString() {
        return _uri;
    }
}
