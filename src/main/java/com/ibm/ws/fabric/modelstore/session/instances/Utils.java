/*
 * Static conversions between stored values and URIs, shared by the instances package; they keep no
 * state.
 */
package com.ibm.ws.fabric.modelstore.session.instances;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Conversions the instances share.
 */
final class Utils {

  private Utils() {
  }

  static CUri toCUri(TypedLexicalValue value) {
    // Takes the lexical form as the URI text, whatever datatype the value carries.
    return CUri.create(value.getLexicalForm());
  }

  /** @return the value alone; no value for null */
  static Set<TypedLexicalValue> asSet(TypedLexicalValue value) {
    // Both the empty set and the singleton are immutable, so callers cannot add to the result.
    return (null == value) ? Collections.<TypedLexicalValue>emptySet() : Collections.singleton(value);
  }

  static Set<URI> toUrisFromCUris(Set<CUri> cUris) {
    Set<URI> uris = new HashSet<URI>();
    for (CUri cUri : cUris) {
      uris.add(cUri.asUri());
    }
    return uris;
  }
}
