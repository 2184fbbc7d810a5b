package com.galvofen.framework.i18n;

import com.ibm.ws.fabric.support.g11n.Globalization;

/**
 * The framework's messages, from the bundle com.galvofen.framework.i18n.messages.
 */
public final class Messages {

    private static final Globalization G11N = Globalization.newInstance();
    static {
        G11N.registerTranslationBundle("com.galvofen.framework.i18n.messages", Messages.class.getClassLoader());
    }

    private Messages() {
    }

    public static String getString(String key) {
        return format(key, new Object[0]);
    }

    /** @return the message of the key with its {0}-style arguments filled in; the key when unknown */
    public static String format(String key, Object[] args) {
        return G11N.getTranslations().getMessage(key, args);
    }
}
