package com.galvofen.wsf.modelstore.impl;

import com.galvofen.framework.model.metadata.MetadataRegistry;

/**
 * Gives the metadata of a version.
 */
public interface MetadataRegistryLookup {

    MetadataRegistry getMetadataRegistry(long version);
}
