package com.galvofen.wsf.modelstore.metadata;

import com.galvofen.framework.model.metadata.ClassInfo;

/**
 * An instance seen through the schema of its class.
 */
public interface IMetadataView {

    ClassInfo getClassInfo();
}
