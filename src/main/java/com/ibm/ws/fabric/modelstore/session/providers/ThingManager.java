package com.ibm.ws.fabric.modelstore.session.providers;

import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Gives the instance of an id, as its session holds it.
 */
public interface ThingManager {

    IThing forId(CUri id);
}
