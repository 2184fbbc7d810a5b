package com.ibm.tyto.spi;

/**
 * How the store's transactions are managed.
 */
public enum TxModel {
    /** Spring's transaction manager over the data source, in this VM. */
    SPRING_IN_VM,
    /** The application server's units of work, reached directly. */
    JTA_SERVERSIDE,
    /** The application server's units of work, looked up in its JNDI. */
    JTA_J2EE
}
