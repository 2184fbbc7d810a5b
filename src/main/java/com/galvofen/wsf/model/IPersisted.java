package com.galvofen.wsf.model;

import java.net.URI;

/**
 * An instance that is, or will be, held in a store.
 */
public interface IPersisted extends IThing {

    URI getURI();
}
