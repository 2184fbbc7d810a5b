package com.ibm.ws.fabric.support.g11n.logging;

/**
 * A commons-logging log whose message objects may be translated messages.
 */
public interface Log extends org.apache.commons.logging.Log {
}
