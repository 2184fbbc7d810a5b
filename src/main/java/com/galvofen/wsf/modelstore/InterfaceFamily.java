package com.galvofen.wsf.modelstore;

/**
 * The family of Java interfaces a session hands its instances out as.
 */
public interface InterfaceFamily {
}
