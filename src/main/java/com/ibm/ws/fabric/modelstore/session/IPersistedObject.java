package com.ibm.ws.fabric.modelstore.session;

import com.galvofen.wsf.support.uri.CUri;

/**
 * An instance of a session, seen as the raw values of its properties.
 */
public interface IPersistedObject {

    CUri getObjectId();

    /** @return the values of the property, as the session holds them now */
    StoredSet getProperty(CUri propertyName);
}
