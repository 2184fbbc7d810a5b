package com.galvofen.wsf.triples.beans;

import com.galvofen.wsf.support.types.TypedLexicalValue;

/**
 * A stored value (a URI or a literal), found by the digest in its hash column.
 */
public abstract class ObjectBean extends BaseBean {

    private String _hash;

    public String getHash() {
        return _hash;
    }

    public void setHash(String hash) {
        _hash = hash;
    }

    /** @return the Java value of this bean, as its profile's asJavaValue gives it */
    public abstract Object toObject();

    public abstract TypedLexicalValue toTypedLexicalValue();
}
