package com.ibm.ws.fabric.support.g11n;

/**
 * Looks up translated messages by key.
 */
public interface Translations {

    /** @return a message for the key, to which arguments may be added */
    MLMessage getMLMessage(String key);

    /** @return a short piece of text for the key, with no arguments */
    MLMessage getSnippet(String key);

    /** @return the text of the key, formatted with the given arguments */
    String getMessage(String key, Object[] args);
}
