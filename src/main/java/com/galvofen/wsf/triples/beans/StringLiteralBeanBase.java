package com.galvofen.wsf.triples.beans;

/**
 * A literal whose lexical form is kept in the column small.
 */
public abstract class StringLiteralBeanBase extends ObjectBean {

    private String _small;

    public String getSmall() {
        return _small;
    }

    public void setSmall(String small) {
        _small = small;
    }
}
