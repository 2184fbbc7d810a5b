package com.ibm.ws.fabric.modelstore.session.providers;

import com.galvofen.wsf.support.uri.CUri;

import java.util.Date;

/**
 * Tells when an instance was created and last modified.
 */
public interface CreatedAndModifiedLoader {

    /** @return the commit time of the version that typed the instance, or null when it has no type */
    Date getCreatedDate(CUri id);

    /** @return the commit time of the version that last changed the instance, or null */
    Date getModifiedDate(CUri id);
}
