package com.galvofen.framework.model.metadata;

import com.galvofen.wsf.support.uri.CUri;

/**
 * What the schema of one version says of properties.
 */
public interface MetadataRegistry {

    /** @return the information of the property; an undeclared one is non-functional */
    PropertyInfo getPropertyInfo(CUri property);
}
