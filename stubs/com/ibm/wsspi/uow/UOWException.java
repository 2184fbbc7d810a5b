/*
 * Stand-in for the application server's exception, which cannot be had here.
 */
package com.ibm.wsspi.uow;

/**
 * Stand-in: a unit of work failed to complete.
 */
public class UOWException extends Exception {

    public UOWException(Throwable cause) {
        super(cause);
    }
}
