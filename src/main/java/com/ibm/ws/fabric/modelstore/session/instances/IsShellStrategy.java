package com.ibm.ws.fabric.modelstore.session.instances;

import com.galvofen.framework.model.PredicateConstants;

/**
 * Tells a shell, an instance that holds nothing but its type, if even that.
 */
final class IsShellStrategy {

  static final IsShellStrategy INSTANCE = new IsShellStrategy();

  boolean isShell(PersistedObjectImpl instance) {
    return instance.isEmpty() || instance.propertyNames().stream()
      .allMatch(PredicateConstants.TYPE_OF_CURI::equals);
  }
}
