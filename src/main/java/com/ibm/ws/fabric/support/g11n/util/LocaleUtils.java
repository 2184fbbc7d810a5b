package com.ibm.ws.fabric.support.g11n.util;

import java.util.Locale;

/**
 * Locales the messages and texts fall back to.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** @return the root locale, whose text holds for any language */
    public static Locale rootULocale() {
        return Locale.ROOT;
    }
}
