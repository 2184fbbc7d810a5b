/*
 * Sets up one shared Globalization for the model store, with the store's message bundle registered
 * once in the static initializer. It hands out the resulting Translations, loggers bound to those
 * translations, and messages that take one argument.
 */
package com.ibm.ws.fabric.g11n;

import com.ibm.ws.fabric.support.g11n.Globalization;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.support.g11n.logging.Log;
import com.ibm.ws.fabric.support.g11n.logging.LogFactory;
import com.ibm.ws.fabric.support.security.Privileged;

public final class ModelStoreGlobalization {
	private ModelStoreGlobalization() { }

	private static final Globalization G11N = Globalization.newInstance();
	private static final Translations TLNS;
	static {
		// The bundle is registered before getTranslations is read, so TLNS includes the model
		// store messages.
		G11N.registerTranslationBundle("com.ibm.ws.fabric.g11n.modelstoremsgs", Privileged.getClassLoader(ModelStoreGlobalization.class));
		TLNS = G11N.getTranslations();
	}

	public static Translations getTranslations() {
		return TLNS;
	}

	public static Log getLog(Class clazz) {
		return LogFactory.getLog(clazz, TLNS);
	}

	/**
	 * A short form for getTranslations().getMLMessage(id).addArgument(arg0), used when
	 * a message requires an argument.
	 */
	public static MLMessage getMessage(String id, Object arg0) {
		// Example: getMessage(id, name) gets the message for id and attaches name as its first
		// argument.
		return getTranslations().getMLMessage(id).addArgument(arg0);
	}

	public static Globalization getInstance() {
		// All static fields are initialized before any outside call can reach this method, so it
		// returns G11N even though INSTANCE is declared further down.
		return INSTANCE;
	}
	/**
	 * The same Globalization as G11N, so it holds the model store bundle.
	 */
	private static final Globalization INSTANCE = G11N;
}
