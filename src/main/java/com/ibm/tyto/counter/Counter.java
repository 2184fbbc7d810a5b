package com.ibm.tyto.counter;

/**
 * Hands out ids that count 1, 2, 3, ... per name.
 */
public interface Counter {

    /** @param name the counter's name; {0} in it stands for the store's partition */
    long getNextId(String name);
}
