package com.ibm.ws.fabric.support.g11n;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A text in several locales.
 */
public class MLString {

    private final Map<Locale, String> _texts = new HashMap<Locale, String>();

    public void put(Locale locale, String text) {
        _texts.put(locale, text);
    }

    /** @return the text of the locale, else of its language, else of the root locale, else null */
    public String toString(Locale locale) {
        String text = _texts.get(locale);
        if (null == text) {
            text = _texts.get(new Locale(locale.getLanguage()));
        }
        return (null == text) ? _texts.get(Locale.ROOT) : text;
    }
}
