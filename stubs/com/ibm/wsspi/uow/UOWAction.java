/*
 * Stand-in for the application server's unit-of-work action, which cannot be had here.
 */
package com.ibm.wsspi.uow;

/**
 * Stand-in: work to run under a unit of work.
 */
public interface UOWAction {

    void run() throws Exception;
}
