package com.ibm.tyto.feature;

/**
 * A registry of features, one object per type.
 */
public interface FeatureHome {

    <T> void registerFeature(Class<T> type, T feature);

    /** @return the feature registered under the type, or null */
    <T> T getFeature(Class<T> type);
}
