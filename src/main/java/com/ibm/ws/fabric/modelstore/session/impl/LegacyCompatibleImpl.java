/*
 * Wraps an InstanceAccessImpl and forwards almost every call to it, but gates commits. A commit
 * reaches the delegate only if save or delete has run since the last forwarded commit; otherwise
 * it returns GovernedCommitInfo.empty() and leaves the changes pending. The commit flag, and the
 * save, delete and commit calls that set or clear it, are guarded by locking the delegate.
 * rollback goes straight to the delegate and does not clear the flag.
 */
package com.ibm.ws.fabric.modelstore.session.impl;

import com.ibm.tyto.query.result.ModelQueryResult;
import com.ibm.ws.fabric.modelstore.session.IPersistedObject;
import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.modelstore.AbstractInstanceAccess;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.GovernedCommitInfo;
import com.galvofen.wsf.modelstore.InterfaceFamily;
import com.galvofen.wsf.modelstore.LoadThingOperation;
import com.galvofen.wsf.modelstore.ModelAccess;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Attempts to drive operations in a backwards-compatible way.
 */
public final class LegacyCompatibleImpl extends AbstractInstanceAccess {

	private static final Log logger = LogFactory.getLog(LegacyCompatibleImpl.class);
	
	private final InstanceAccessImpl _delegate;
	public static LegacyCompatibleImpl create(ModelAccess store, InterfaceFamily family, long concreteVersion) {
		return new LegacyCompatibleImpl(InstanceAccessImpl.create(store, family, concreteVersion));
	}
	
	/**
	 * Set by save and delete, cleared only by a forwarded commit, and always read or written while
	 * holding the delegate's lock.
	 */
	private boolean _acknowledgeCommit = false;
	
	private LegacyCompatibleImpl(InstanceAccessImpl impl) {
		super(impl.modelAccess());
		_delegate = impl;
	}

	public boolean hasChanges() {
		return _delegate.hasChanges();
	}

	public boolean isNamespaceEmpty(URI namespace) {
		return _delegate.isNamespaceEmpty(namespace);
	}
	
	/**
	 * This form of commit will be enabled only when save, or delete has been issued.
	 */
	@Override
	public void commit() {
		// The GovernedCommitInfo result is discarded, so callers cannot tell whether this commit
		// was forwarded.
		governedCommit();
	}

	@Override
	public GovernedCommitInfo governedCommit() {
		return governedCommit(null);
	}

	@Override
	public GovernedCommitInfo governedCommit(GovernedCommitInfo governedCommitInfo) {
		// Holding the delegate's lock stops a save or delete on another thread from slipping in
		// between the flag check and the reset. Example: save then commit forwards the commit, but
		// a second commit straight after returns empty.
		synchronized (_delegate) {
			if (_acknowledgeCommit) {
			if (logger.isDebugEnabled()) {
				logger.debug(this + "::commit() issued, and will acknowledge.");
			}
			// Cleared before forwarding, so if the delegate's commit throws, a retry is not
			// forwarded until another save or delete runs.
			_acknowledgeCommit = false;
			return _delegate.governedCommit(governedCommitInfo);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug(this + "::commit() issued, but not acknowledged.");
				}
				return GovernedCommitInfo.empty();
			}
		}
	}
	
	@Override
	public ModelChanges asModelChanges() {
		return _delegate.asModelChanges();
	}
	
	@Override
	public void rollback() {
		_delegate.rollback();
	}
	
	@Override
	public long getSessionVersion() {
		return _delegate.getSessionVersion();
	}
	@Override
	public MetadataRegistry getMetadataRegistry() {
		return _delegate.getMetadataRegistry();
	}
	@Override
	public CreateThingOperation createCreateOperation(CUri thingUri) {
		return _delegate.createCreateOperation(thingUri);
	}
	@Override
	public LoadThingOperation createLoadOperation(CUri thingUri) {
		return _delegate.createLoadOperation(thingUri);
	}
	@Override
	public void revert(IThing thing) {
		_delegate.revert(thing);
	}
	@Override
	public List find(Class[] types, ModelQuery query) {
		return _delegate.find(types, query);
	}
	@Override
	public Map<CUri, Map<CUri, Set<Object>>> findProperties(ModelQuery query, Set<CUri> predicates) {
		return _delegate.findProperties(query, predicates);
	}
	@Override
	public void save(com.galvofen.wsf.model.IThing thing) {
		// The cast requires an IPersistedObject; any other IThing fails here, before anything is
		// saved or the flag changes.
		String fragment = ((IPersistedObject)thing).getObjectId().getFragment();
		if (logger.isDebugEnabled()) { 
			logger.debug(this + "::save() called on ...#" + fragment + ". Enabling commit.");
		}
		
		synchronized (_delegate) {
		_delegate.save(thing);
		// Set only after the delegate's save returns, so a save that throws does not enable the
		// next commit.
		_acknowledgeCommit = true;
	}
	}
	@Override
	public void delete(com.galvofen.wsf.model.IThing thing) {
		synchronized (_delegate) {
		_delegate.delete(thing);
		// Like save, the flag is set only once the delegate's delete succeeds.
		_acknowledgeCommit = true;
		}
	}
	@Override
	public Object sessionToken() {
		return _delegate.sessionToken();
	}
	@Override
	public ModelQuery namedQuery(String queryName) {
		return _delegate.namedQuery(queryName);
	}
	@Override
	public ModelQuery explicitQuery(String description, String rdqlQuery) throws SecurityException {
		return _delegate.explicitQuery(description, rdqlQuery);
	}
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("LegacyComptibleImpl(");
		buf.append(_delegate);
		buf.append(")");
		return buf.toString();
	}

	/**
	 * Unlike the other query methods, this is not an override, so it is reachable only through a
	 * LegacyCompatibleImpl reference.
	 */
	public ModelQueryResult findAll(ModelQuery query) {
		return _delegate.findAll(query);
	}
}
