package com.galvofen.wsf.modelstore;

/**
 * Access to the model held in one triple store.
 */
public interface ModelAccess {

    /** @return the feature of that type, or null */
    <T> T getFeature(Class<T> type);

    /**
     * @param version the version the session starts at; -1 for the current one
     * @param family the interfaces the session hands its instances out as
     */
    InstanceAccess createSession(long version, SessionMode mode, InterfaceFamily family);
}
