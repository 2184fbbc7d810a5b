package com.galvofen.wsf.triples.beans;

/**
 * A row of one of the store's tables, identified by its integer id.
 */
public abstract class BaseBean {

    private Integer _id;

    public Integer getId() {
        return _id;
    }

    public void setId(Integer id) {
        _id = id;
    }
}
