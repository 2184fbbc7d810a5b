package com.ibm.tyto.journal;

import com.ibm.tyto.governance.ChangeSet;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.uri.CUri;

/**
 * State shared by the augmentation steps. TLPPredicateVisitor reports each child-to-parent link
 * through foundChild.
 */
abstract class AugmentationState {

    /**
     * @return the {@link MetadataRegistry} against which to bind instances during this augmentation
     *         process.
     */
    abstract MetadataRegistry getMetadataRegistry();
    
    abstract InstanceAccess getSession();
    
    abstract ChangeSet getChangeSet();
    
    /**
     * subject is the child node and tlp is the top-level parent named by its top-level-parent
     * value.
     */
    abstract void foundChild(CUri subject, CUri tlp);

    abstract void cleanup();
    
    abstract void checkForConflicts();
}
