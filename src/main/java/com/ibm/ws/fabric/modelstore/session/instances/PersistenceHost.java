/*
 * Gives an instance the three session services it draws on: finding instances by id, converting
 * values to and from storage, and receiving instance events.
 */
package com.ibm.ws.fabric.modelstore.session.instances;

import com.ibm.ws.fabric.modelstore.session.providers.InstanceEventListener;
import com.ibm.ws.fabric.modelstore.session.providers.StorageTypesTransform;
import com.ibm.ws.fabric.modelstore.session.providers.ThingManager;

/**
 * What an instance needs of its session.
 */
public interface PersistenceHost {

  ThingManager asThingManager();

  StorageTypesTransform asTypesTransform();

  InstanceEventListener asEventListener();
}
