package com.ibm.ws.fabric.modelstore.session.providers;

import com.ibm.ws.fabric.modelstore.session.instances.raw.RawObject;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Reads the stored snapshot of an instance at one version.
 */
public interface RawObjectSource {

    /** @return the snapshot; an empty one when nothing is stored about the id */
    RawObject loadById(CUri id);
}
