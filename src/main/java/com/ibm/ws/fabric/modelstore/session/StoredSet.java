package com.ibm.ws.fabric.modelstore.session;

import com.ibm.ws.fabric.support.g11n.MLString;
import com.galvofen.wsf.support.types.TypedLexicalValue;

import java.util.Set;

/**
 * The values of one property of an instance.
 */
public interface StoredSet {

    boolean isEmpty();

    /** @return one of the values, or null when there is none */
    TypedLexicalValue getOne();

    /** @return the plain literals by language, or null when there is none */
    MLString asMLString();

    /** @return the instances the URI values name */
    Set toThings();

    /** @return the values as Java objects, each converted by its own datatype */
    Set allAsJava();

    /** @return a copy of the values */
    Set<TypedLexicalValue> getAll();
}
