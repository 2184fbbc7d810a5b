package com.galvofen.framework.model.metadata;

import com.galvofen.wsf.support.uri.CUri;

/**
 * What the schema says of one property.
 */
public interface PropertyInfo {

    /** @return true when the property takes at most one value */
    boolean isFunctional();

    /** @return true when the property's values are resources */
    boolean isObjectProperty();

    /** @return the declared range, or null */
    CUri getRange();
}
