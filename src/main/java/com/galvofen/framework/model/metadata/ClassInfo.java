package com.galvofen.framework.model.metadata;

import com.galvofen.wsf.support.uri.CUri;

/**
 * What the schema says of one class.
 */
public interface ClassInfo {

    CUri getClassUri();
}
