/*
 * Holds the translations of the JDBC layer's messages, loaded once at class initialization from
 * the jdbcmsgs bundle through this class's class loader.
 */
package com.ibm.tyto.jdbc.g11n;

import com.ibm.ws.fabric.support.g11n.Globalization;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.support.security.Privileged;

/**
 * Messages of the JDBC storage layer.
 */
public final class TriplestoreJdbcGlobalization {
    private TriplestoreJdbcGlobalization() { }

    private static final Globalization G11N = Globalization.newInstance();
    private static final Translations TLNS;
    static {
        // The bundle must be registered before the translations are taken.
        G11N.registerTranslationBundle("com.ibm.tyto.jdbc.g11n.jdbcmsgs", Privileged.getClassLoader(TriplestoreJdbcGlobalization.class));
        TLNS = G11N.getTranslations();
    }

    public static Translations getTranslations() {
        return TLNS;
    }
}
