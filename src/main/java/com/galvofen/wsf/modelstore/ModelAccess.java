package com.galvofen.wsf.modelstore;

/**
 * Access to the model held in one triple store.
 */
public interface ModelAccess {

    /** @return the feature of that type, or null */
    <T> T getFeature(Class<T> type);
}
