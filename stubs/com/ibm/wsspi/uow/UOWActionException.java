/*
 * Stand-in for the application server's exception, which cannot be had here.
 */
package com.ibm.wsspi.uow;

/**
 * Stand-in: an action threw a checked exception.
 */
public class UOWActionException extends Exception {

    public UOWActionException(Exception cause) {
        super(cause);
    }
}
