package com.galvofen.wsf.model;

/**
 * An instance of the model, as a session hands it out.
 */
public interface IThing {

    /** @return true when the instance belongs to a top-level parent */
    boolean isChildObject();
}
