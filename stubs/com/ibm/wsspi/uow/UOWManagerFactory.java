/*
 * Stand-in for the application server's unit-of-work manager factory, which cannot be had here.
 */
package com.ibm.wsspi.uow;

import javax.transaction.Synchronization;

/**
 * Stand-in: hands out the one unit-of-work manager of this VM, whose unit of work simply runs the
 * action. Nothing is ever active around a caller, and no transaction is begun or ended.
 */
public final class UOWManagerFactory {

    private static final UOWManager MANAGER = new UOWManager() {
        public int getUOWStatus() {
            return UOW_STATUS_NONE;
        }

        public int getUOWType() {
            return UOW_TYPE_LOCAL_TRANSACTION;
        }

        public void setUOWTimeout(int uowType, int timeout) {
        }

        public void setRollbackOnly() {
        }

        public void registerInterposedSynchronization(Synchronization sync) {
        }

        public void runUnderUOW(int uowType, boolean join, UOWAction action) throws UOWActionException {
            try {
                action.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new UOWActionException(e);
            }
        }
    };

    private UOWManagerFactory() {
    }

    public static UOWManager getUOWManager() {
        return MANAGER;
    }
}
