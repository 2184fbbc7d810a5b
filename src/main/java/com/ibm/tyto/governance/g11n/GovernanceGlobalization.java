/*
 * Registers the governance message bundle once, when the class initialises, and hands the
 * resulting translations to every caller.
 */
package com.ibm.tyto.governance.g11n;

import com.ibm.ws.fabric.support.g11n.Globalization;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.support.security.Privileged;

/**
 * Messages of governance and the journal.
 */
public final class GovernanceGlobalization {
    private GovernanceGlobalization() { }

    private static final Globalization G11N = Globalization.newInstance();
    private static final Translations TLNS;
    static {
        // The bundle is registered with this class's own loader, obtained through Privileged,
        // before TLNS is taken from G11N.
        G11N.registerTranslationBundle("com.ibm.tyto.governance.g11n.governancemsgs", Privileged.getClassLoader(GovernanceGlobalization.class));
        TLNS = G11N.getTranslations();
    }

    public static Translations getTranslations() {
        return TLNS;
    }
}
