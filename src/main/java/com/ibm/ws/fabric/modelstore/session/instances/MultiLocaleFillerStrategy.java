package com.ibm.ws.fabric.modelstore.session.instances;

import com.ibm.ws.fabric.support.g11n.MLString;
import com.galvofen.wsf.support.types.TypedLexicalValue;

import java.util.Locale;
import java.util.Set;

/**
 * Fills a multi-locale string with the plain literals of a property, one per language.
 */
final class MultiLocaleFillerStrategy {

  private static final MultiLocaleFillerStrategy INSTANCE = new MultiLocaleFillerStrategy();

  /** The language the root locale's texts are stored with. */
  private static final String ROOT = "root";

  static MultiLocaleFillerStrategy getInstance() {
    return INSTANCE;
  }

  /** @return the texts by locale (a literal without language, or in "root", under the root), or null when none is plain */
  MLString literalsToMLString(Set<TypedLexicalValue> values) {
    MLString texts = null;
    for (TypedLexicalValue value : values) {
      if (value.isPlain()) {
        texts = (null == texts) ? new MLString() : texts;
        String language = value.getLanguage();
        texts.put(null == language || ROOT.equals(language) ? Locale.ROOT : Locale.forLanguageTag(language),
          value.getLexicalForm());
      }
    }
    return texts;
  }
}
