package com.ibm.ws.fabric.modelstore.session.instances;

import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;

import java.util.Set;

/**
 * Gives the one value of a functional property.
 */
final class ToFunctionalValueStrategy {

  private static final ToFunctionalValueStrategy INSTANCE = new ToFunctionalValueStrategy();

  static ToFunctionalValueStrategy getInstance() {
    return INSTANCE;
  }

  /**
   * @return the value, or null when there is none
   * @throws IllegalStateException when there are several
   */
  Object valueFor(Set values) {
    if (values.size() > 1) {
      throw new IllegalStateException(ModelStoreGlobalization.getMessage(
        "modelstore.session.stored-set-size-greater-than-one", values.size()).toString());
    }
    return values.isEmpty() ? null : values.iterator().next();
  }
}
