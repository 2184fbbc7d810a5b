/*
 * Holds resource bundles registered at run time and resolves message keys against them. The
 * Translations it hands out build MLMessage objects bound to this instance, so a key's text is
 * looked up only when a message is formatted, against whatever bundles are registered by then.
 */
package com.ibm.ws.fabric.support.g11n;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A set of registered resource bundles, searched in registration order.
 */
public final class Globalization {

    /**
     * Copy-on-write, so registration and lookups can run on different threads; each lookup
     * iterates over a snapshot.
     */
    private final List<ResourceBundle> _bundles = new CopyOnWriteArrayList<ResourceBundle>();

    private final Translations _translations = new Translations() {
        public MLMessage getMLMessage(String key) {
            return new MLMessage(Globalization.this, key);
        }

        public MLMessage getSnippet(String key) {
            return new MLMessage(Globalization.this, key);
        }

        public String getMessage(String key, Object[] args) {
            MLMessage msg = new MLMessage(Globalization.this, key);
            for (Object arg : args) {
                msg.addArgument(arg);
            }
            return msg.toString();
        }
    };

    private Globalization() {
    }

    public static Globalization newInstance() {
        return new Globalization();
    }

    /**
     * @param bundleName the base name of a properties bundle, as for ResourceBundle.getBundle
     */
    public void registerTranslationBundle(String bundleName, ClassLoader loader) {
        // The bundle is resolved once, for the default locale at registration time; getBundle
        // throws MissingResourceException when none is found.
        _bundles.add(ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader));
    }

    public Translations getTranslations() {
        return _translations;
    }

    String lookup(String key) {
        for (ResourceBundle bundle : _bundles) {
            try {
                // The first bundle holding the key wins, so earlier registrations shadow later
                // ones.
                return bundle.getString(key);
            } catch (MissingResourceException notHere) {
                // try the next bundle
            }
        }
        return null;
    }
}
