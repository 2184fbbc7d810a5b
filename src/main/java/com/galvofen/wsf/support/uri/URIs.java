package com.galvofen.wsf.support.uri;

import java.net.URI;

/**
 * Makes URIs.
 */
public final class URIs {

    private URIs() {
    }

    /** @throws IllegalArgumentException when the text is no URI */
    public static URI create(String uri) {
        return URI.create(uri);
    }
}
