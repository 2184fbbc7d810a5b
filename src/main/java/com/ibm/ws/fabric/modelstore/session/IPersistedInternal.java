package com.ibm.ws.fabric.modelstore.session;

import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * An instance of a session edited value by value, as governance edits its own objects.
 */
public interface IPersistedInternal extends IPersistedObject, IThing {

    CUri getType();

    String getId();

    /** @return true when the instance is being created, or is stored and not being deleted */
    boolean isExists();

    void addProperty(CUri propertyName, TypedLexicalValue value);

    void removeProperty(CUri propertyName, TypedLexicalValue value);

    void clearProperty(CUri propertyName);
}
