/*
 * Gives the triple store API one shared message set and logs bound to it. The static initializer
 * registers the triplesmsgs bundle through this class's own loader before any caller can reach the
 * translations.
 */
package com.ibm.ws.fabric.triples.g11n;

import com.ibm.ws.fabric.support.g11n.Globalization;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.support.g11n.logging.Log;
import com.ibm.ws.fabric.support.g11n.logging.LogFactory;
import com.ibm.ws.fabric.support.security.Privileged;

/**
 * Messages and logs of the triple store API.
 */
public final class TriplestoreApiGlobalization {
    private TriplestoreApiGlobalization() { }

    private static final Globalization G11N = Globalization.newInstance();
    private static final Translations TLNS;
    static {
        // The bundle is loaded with this class's loader, so it is found next to the class.
        G11N.registerTranslationBundle("com.ibm.ws.fabric.triples.g11n.triplesmsgs", Privileged.getClassLoader(TriplestoreApiGlobalization.class));
        TLNS = G11N.getTranslations();
    }

    public static Translations getTranslations() {
        return TLNS;
    }

    public static Log getLog(Class clazz) {
        return LogFactory.getLog(clazz, TLNS);
    }
}
