package com.ibm.tyto.journal;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Notes the object references the changes add and those they remove, on the properties the
 * state's metadata registry calls object properties.
 */
class ObjectRefVisitor extends SubjectInfoVisitor {

    private final AugmentationState _state;

    ObjectRefVisitor(AugmentationState state, SubjectInfoCache cache) {
        super(cache);
        _state = state;
    }

    boolean accepts(CUri property) {
        return _state.getMetadataRegistry().getPropertyInfo(property).isObjectProperty();
    }

    void note(SubjectInfo info, TypedLexicalValue added, TypedLexicalValue removed) {
        if (null != added) {
            info.getObjectRefs().add(toCUri(added));
        }
        if (null != removed) {
            info.getDeletedObjectRefs().add(toCUri(removed));
        }
    }
}
