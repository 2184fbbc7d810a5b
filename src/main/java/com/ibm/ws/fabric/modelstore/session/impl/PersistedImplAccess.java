package com.ibm.ws.fabric.modelstore.session.impl;

import com.ibm.ws.fabric.modelstore.session.instances.PersistedImpl;
import com.ibm.ws.fabric.modelstore.session.instances.PersistedObjectImpl;
import com.ibm.ws.fabric.modelstore.session.instances.SimplePersistenceHost;
import com.ibm.ws.fabric.modelstore.session.instances.raw.RawObject;
import com.ibm.ws.fabric.modelstore.session.providers.CreatedAndModifiedLoader;
import com.ibm.ws.fabric.modelstore.session.providers.InstanceEventListener;
import com.ibm.ws.fabric.modelstore.session.providers.MetadataForInstanceAccess;
import com.ibm.ws.fabric.modelstore.session.providers.RawObjectSource;
import com.ibm.ws.fabric.modelstore.session.providers.StorageTypesTransform;
import com.ibm.ws.fabric.modelstore.session.providers.ThingManager;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A handler that tracks loaded persistent instances in one session.
 */
final class PersistedImplAccess {
	
	private final Log logger = LogFactory.getLog(getClass());
	/**
	 * The rdf:type predicate, used to give a new empty instance its type.
	 */
	private static final CUri RDF_TYPE = CUri.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
    
    private final SimplePersistenceHost _host;
	private RawObjectSource _rawObjectSource;
	private final MetadataForInstanceAccess _metadata;
	private final CreatedAndModifiedLoader _dates;
	
	static PersistedImplAccess create(SimplePersistenceHost host, RawObjectSource rawObjectSource, 
			MetadataForInstanceAccess metadata, CreatedAndModifiedLoader dates) {
		return new PersistedImplAccess(host, rawObjectSource, metadata, dates);
	}
	
	/**
	 * The copy shares the host, source, metadata, date loader and the PersistedImpl objects
	 * themselves. Only the map is new, so changes made to an instance show in both.
	 */
	static PersistedImplAccess copy(PersistedImplAccess that) {
		PersistedImplAccess copy = create(that._host, that._rawObjectSource, that._metadata, that._dates);
		copy._instances.putAll(that._instances);
		return copy;
	}

	/**
	 * Holds at most one wrapper per id for this session. Access is guarded by this object's
	 * monitor.
	 */
	private final Map<CUri, PersistedImpl> _instances = new HashMap<CUri, PersistedImpl>();
	
	private PersistedImplAccess(SimplePersistenceHost host, RawObjectSource rawObjectSource, 
			MetadataForInstanceAccess metadata, CreatedAndModifiedLoader dates) {
		_host = host;
		_rawObjectSource = rawObjectSource;
		_metadata = metadata;
		_dates = dates;
	}
	
	/**
	 * Refresh all the contents of this persisted impl access to the new snapshot.
	 * TODO: If anything was in conflict, that should be expressed somehow; otherwise
	 * it will be overwritten.
	 */
	synchronized void refresh(RawObjectSource newSource) {
		// Every tracked instance is reloaded from the new source and given a fresh target copy, so
		// unsaved edits are overwritten.
		_rawObjectSource = newSource;
		for (Iterator i = _instances.values().iterator(); i.hasNext();) {
			PersistedImpl persisted = (PersistedImpl) i.next();
			RawObject loaded = _rawObjectSource.loadById(persisted.getObjectId());

			// The target is a separate copy, so later edits do not alter the loaded source.
			RawObject modified = RawObject.create(loaded.getId(), loaded.toMap());
			persisted.asPersistedObjectImpl().setSourceAndTarget(loaded, modified);
		}
	}
	
	/**
	 * Switches to the new source, and each loaded instance adopts its modified state as its source.
	 */
	synchronized void refreshToModified(RawObjectSource newSource) {
	    _rawObjectSource = newSource;
	    for (Iterator i = _instances.values().iterator(); i.hasNext();) {
	        PersistedImpl persisted = (PersistedImpl) i.next();
	        // Unlike refresh, nothing is reloaded here. The new source only affects later loads.
	        persisted.asPersistedObjectImpl().copySourceToTarget();
	    }
	}
	
	
	synchronized Set getAll() {
		// Returns a copy, so callers can iterate while the map changes.
		return new HashSet(_instances.values());
	}
	
	synchronized boolean isEmpty() {
	    return _instances.isEmpty();
	}
	
	/**
	 * Loads the specified instance by ID.
	 * @param id the instance identifier
	 * @param type the type of the instance to be loaded
	 * @return an instance wrapper
	 */
	synchronized PersistedImpl load(CUri id, CUri type) {
		// Repeated loads of one id return the same wrapper. The type is used only on the first
		// load, but every call rematerializes.
		PersistedImpl loaded = _instances.get(id);
		if (null == loaded) {
			loaded = internalCreate(id, type);
			_instances.put(id, loaded);
		}
		loaded.asPersistedObjectImpl().rematerialize();
		return loaded;
	}
	
	/**
	 * Returns the persisted instance with the given id, if already loaded.
	 */
	synchronized PersistedImpl get(CUri id) {
		return _instances.get(id);
	}

	private PersistedImpl internalCreate(CUri id, CUri type) {
		RawObject loaded = _rawObjectSource.loadById(id);
		RawObject modified = RawObject.create(id, loaded.toMap());
		// If the source has no properties for this id, rdf:type is seeded with the requested type
		// so the new instance is typed.
		if (modified.isEmpty()) {
			modified.setPropertyValue(RDF_TYPE, TypedLexicalValue.forUri(type.asUri()));
		}
		PersistedObjectImpl core = PersistedObjectImpl.create(loaded, modified, getThingManager(), getTypeTransform(), getEventListener());
		return PersistedImpl.adapt(core, _metadata, getTypeTransform(), _dates);
	}

	private ThingManager getThingManager() {
		return _host.asThingManager();
	}

	private StorageTypesTransform getTypeTransform() {
		return _host.asTypesTransform();
	}
	
	private InstanceEventListener getEventListener() {
		return _host.asEventListener();
	}
}
