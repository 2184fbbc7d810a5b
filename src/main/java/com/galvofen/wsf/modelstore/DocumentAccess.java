package com.galvofen.wsf.modelstore;

/**
 * Access to the documents of a store; its model is reached through it.
 */
public interface DocumentAccess {

    ModelAccess asModelAccess();
}
