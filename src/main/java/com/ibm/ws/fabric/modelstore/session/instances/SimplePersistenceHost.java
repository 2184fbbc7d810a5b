/*
 * Bundles a thing manager, a storage types transform and an instance event listener into one
 * PersistenceHost. Each accessor hands back the object the constructor received, unchanged and
 * with no checks, so a null passed in comes back as null. The host does no work of its own.
 */
package com.ibm.ws.fabric.modelstore.session.instances;

import com.ibm.ws.fabric.modelstore.session.providers.InstanceEventListener;
import com.ibm.ws.fabric.modelstore.session.providers.StorageTypesTransform;
import com.ibm.ws.fabric.modelstore.session.providers.ThingManager;

/**
 * A host made of the three providers it is given.
 */
public class SimplePersistenceHost implements PersistenceHost {

  private final ThingManager _thingManager;
  private final StorageTypesTransform _typesTransform;
  private final InstanceEventListener _listener;

  public SimplePersistenceHost(ThingManager thingManager, StorageTypesTransform typesTransform,
                 InstanceEventListener listener) {
    _thingManager = thingManager;
    _typesTransform = typesTransform;
    _listener = listener;
  }

  public ThingManager asThingManager() {
    return _thingManager;
  }

  public StorageTypesTransform asTypesTransform() {
    return _typesTransform;
  }

  public InstanceEventListener asEventListener() {
    return _listener;
  }
}
