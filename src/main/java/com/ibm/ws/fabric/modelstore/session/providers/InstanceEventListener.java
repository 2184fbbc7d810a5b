package com.ibm.ws.fabric.modelstore.session.providers;

import com.galvofen.wsf.support.uri.CUri;

/**
 * Hears of the edits made to instances.
 */
public interface InstanceEventListener {

    /** A URI value was added: the instance now refers to the target through the property. */
    void onCreateReference(CUri source, CUri property, CUri target);

    void onRemoveReference(CUri source, CUri property, CUri target);

    /** The instance is about to lose every property. */
    void onBeforeDelete(CUri id);
}
