package com.ibm.ws.fabric.modelstore.session.instances;

import com.ibm.ws.fabric.modelstore.session.providers.StorageTypesTransform;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Turns the Java values a caller gives into stored values, by the range of their property.
 */
final class ToInternalStrategy {

  private final StorageTypesTransform _transform;

  private ToInternalStrategy(StorageTypesTransform transform) {
    _transform = transform;
  }

  static ToInternalStrategy create(StorageTypesTransform transform) {
    return new ToInternalStrategy(transform);
  }

  /** @param range the property's range; null picks the datatype from the value's class */
  TypedLexicalValue internalValueFor(Object value, CUri range) {
    return _transform.toStorage(value, range);
  }
}
