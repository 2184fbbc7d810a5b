package com.ibm.ws.fabric.modelstore.session.providers;

import com.galvofen.framework.model.metadata.ClassInfo;
import com.galvofen.wsf.support.uri.CUri;

/**
 * What instances need to know of the schema.
 */
public interface MetadataForInstanceAccess {

    boolean isFunctional(CUri property);

    boolean isObjectProperty(CUri property);

    /** @return the declared range of the property, or null */
    CUri getRange(CUri property);

    ClassInfo getClassInfo(CUri type);
}
