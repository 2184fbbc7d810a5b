/*
 * Stand-in for the application server's unit-of-work manager, which cannot be had here. It holds
 * only what TxManagerStack and Spring's WebSphereUowTransactionManager touch.
 */
package com.ibm.wsspi.uow;

import javax.transaction.Synchronization;

/**
 * Stand-in: runs actions under units of work.
 */
public interface UOWManager {

    int UOW_TYPE_LOCAL_TRANSACTION = 0;
    int UOW_TYPE_GLOBAL_TRANSACTION = 1;
    int UOW_STATUS_NONE = 5;

    int getUOWStatus();

    int getUOWType();

    void setUOWTimeout(int uowType, int timeout);

    void setRollbackOnly();

    void registerInterposedSynchronization(Synchronization sync);

    void runUnderUOW(int uowType, boolean join, UOWAction action) throws UOWActionException, UOWException;
}
