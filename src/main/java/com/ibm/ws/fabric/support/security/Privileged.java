/*
 * Gives the loader that defined a class, which is null for bootstrap classes.
 */
package com.ibm.ws.fabric.support.security;

/**
 * Class loader lookups.
 */
public final class Privileged {

    private Privileged() {
    }

    public static ClassLoader getClassLoader(Class clazz) {
        return clazz.getClassLoader();
    }
}
