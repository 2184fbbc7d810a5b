/*
 * Tracks one stored object as two raw snapshots: the original as loaded, and the modified state
 * that all reads and writes act on. Comparing the two gives dirtiness, the creating, persisted and
 * deleting flags, and the change operations produced by diff. Writes go through internalAdd and
 * internalRemove, which notify the host's listener when an anyURI-typed value, a reference to
 * another object, is actually added or removed. The host also supplies the ThingManager and types
 * transform used to build StoredSets on read. Public methods synchronize on the instance.
 */
package com.ibm.ws.fabric.modelstore.session.instances;

import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;
import com.ibm.ws.fabric.modelstore.session.IPersistedObject;
import com.ibm.ws.fabric.modelstore.session.StoredSet;
import com.ibm.ws.fabric.modelstore.session.instances.raw.RawObject;
import com.ibm.ws.fabric.modelstore.session.providers.InstanceEventListener;
import com.ibm.ws.fabric.modelstore.session.providers.StorageTypesTransform;
import com.ibm.ws.fabric.modelstore.session.providers.ThingManager;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 *  PersistedObjectImpl is an IPersistedObject that manages both an original snapshot
 *  and a modified state; the difference between the two yields the pending changes.
 */
public class PersistedObjectImpl implements IPersistedObject {  
  private static final Translations TLNS = ModelStoreGlobalization.getTranslations();

  private static final Log LOG = ModelStoreGlobalization.getLog(PersistedObjectImpl.class);

  private static final CUri RDF_TYPE = CUri.create("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");

  private static final CUri XSD_ANY_URI = CUri.create("http://www.w3.org/2001/XMLSchema#anyURI");
  
  /**
   * Taken from the modified snapshot at construction and never changed.
   */
  private final CUri _id;
  /**
   * Cached from rdf:type at construction; only retype changes it, and setSourceAndTarget checks
   * incoming targets against it.
   */
  private CUri _type;
  private RawObject _original;
  private RawObject _modified;
  private final PersistenceHost _host;

  public static PersistedObjectImpl create(
      RawObject original,
      RawObject modified,
      ThingManager thingManager,
      StorageTypesTransform typesTransform,
      InstanceEventListener listener) {
    return new PersistedObjectImpl(original, modified, thingManager, typesTransform, listener);
  }

  public static PersistedObjectImpl create(
      RawObject original,
      RawObject modified,
      PersistenceHost host) {
    return new PersistedObjectImpl(original, modified, host);
  }

  public PersistedObjectImpl(
      RawObject original,
      RawObject modified,
      PersistenceHost host) {
    // The modified snapshot must already carry an rdf:type value, otherwise construction fails
    // with IllegalStateException.
    _id = modified.getId();
    _type = readRdfTypeFromModified(modified);
    if (null == _type) {
      MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.null-type-error");
      mlMsg.addArgument(modified);
      throw new IllegalStateException(mlMsg.toString());
    }
    _original = original;
    _modified = modified;
    _host = host;
  }

  public PersistedObjectImpl(
      RawObject original,
      RawObject modified,
      ThingManager thingManager,
      StorageTypesTransform typesTransform,
      InstanceEventListener listener) {
    this(original, modified, new SimplePersistenceHost(thingManager, typesTransform, listener));
  }

  /**
   * Returns the first rdf:type value in the set's iteration order, or null when there is none;
   * with several types, which one is picked depends on that order.
   */
  private CUri readRdfTypeFromModified(RawObject modified) {
    Set<TypedLexicalValue> types = modified.getPropertyValues(RDF_TYPE);
    return types.isEmpty()
        ? null
        : Utils.toCUri(types.iterator().next());
  }

  /**
   * Rebuilds the original snapshot from the modified state's id and map, so later dirtiness and
   * diffs are measured from the current state.
   */
  public synchronized void copySourceToTarget() {
    _original = RawObject.create(_modified.getId(), _modified.toMap());
  }

  /**
   * Replaces both snapshots after checking that the target's rdf:type, if present, matches the
   * cached type. A target without rdf:type is accepted and the cached type is kept.
   */
  public synchronized void setSourceAndTarget(RawObject source, RawObject target) {
    CUri type = readRdfTypeFromModified(target);
    if (type != null && !type.equals(_type)) {
      MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.type-mismatch-error");
      mlMsg.addArgument(_type);
      mlMsg.addArgument(type);
      throw new IllegalStateException(mlMsg.toString());
    }
    _original = source;
    _modified = target;
  }

  /**
   * Acts only on an empty modified state, such as after delete. It restores rdf:type from the
   * cached type, so the object is no longer empty and accessors work again.
   */
  public synchronized void rematerialize() {
    if (_modified.isEmpty()) {
      _modified.setPropertyValue(RDF_TYPE, TypedLexicalValue.forUri(_type.asUri()));
    }
  }

  public synchronized void retype(CUri newType) {
    _type = newType;
    _modified.setPropertyValue(RDF_TYPE, TypedLexicalValue.forUri(_type.asUri()));
  }

  public synchronized Set<CUri> propertyNames() {
    return _modified.propertyNames();
  }

  public CUri getObjectId() {
    return _id;
  }

  public synchronized CUri getType() {
    return _type;
  }

  public synchronized StoredSet getProperty(CUri propertyName) {
    ensureNotEmpty();
    Set<TypedLexicalValue> values = _modified.getPropertyValues(propertyName);
    return StoredSetImpl.create(values, getThingManager(), getTypesTransform());
  }

  public synchronized void setProperty(CUri propertyName, TypedLexicalValue value) {
    ensureNotEmpty();
    setProperty(propertyName, Utils.asSet(value));
  }

  /**
   * Example: stored {a, b}, incoming {b, c}. A copy of the stored set minus incoming gives {a},
   * which is removed. Then b and c are added, and only c is new, so only c can send a reference
   * signal. Working on a copy keeps the removal from altering the set being read.
   */
  public synchronized void setProperty(CUri propertyName, Set<TypedLexicalValue> incoming) {
    ensureNotEmpty();
    Set<TypedLexicalValue> existing = _modified.getPropertyValues(propertyName);
    Set<TypedLexicalValue> existingMinusIncoming = hashClone(existing); // shallow copy
    existingMinusIncoming.removeAll(incoming);
    removeProperty(propertyName, existingMinusIncoming);
    internalAdd(propertyName, incoming);
  }

  public synchronized void addProperty(CUri propertyName, TypedLexicalValue value) {
    ensureNotEmpty();
    internalAdd(propertyName, value);
  }

  /**
   * Iterates over a copy, so the loop does not depend on whether getPropertyValues returns the
   * live set.
   */
  public synchronized void clearProperty(CUri propertyName) {
    ensureNotEmpty();
    internalRemove(propertyName, hashClone(_modified.getPropertyValues(propertyName)));
  }

  /**
   * Goes through the public remove for each value, repeating the empty check and reentrantly
   * taking the lock already held.
   */
  private void removeProperty(CUri propertyName, Set values) {
    for (Iterator i = values.iterator(); i.hasNext();) {
      TypedLexicalValue value = (TypedLexicalValue) i.next();
      removeProperty(propertyName, value);
    }
  }

  public synchronized void removeProperty(CUri propertyName, TypedLexicalValue value) {
    ensureNotEmpty();
    internalRemove(propertyName, value);
  }

  private void internalRemove(CUri property, Set values) {
    for (Iterator i = values.iterator(); i.hasNext();) {
      TypedLexicalValue value = (TypedLexicalValue) i.next();
      internalRemove(property, value);
    }
  }

  /**
   * Signals only when the value was present and actually cleared.
   */
  private void internalRemove(CUri property, TypedLexicalValue value) {
    if (_modified.clearPropertyValue(property, value)) {
      signalRemoveReference(property, value);
    }
  }

  private void internalAdd(CUri property, Set values) {
    for (Iterator i = values.iterator(); i.hasNext();) {
      TypedLexicalValue value = (TypedLexicalValue) i.next();
      internalAdd(property, value);
    }
  }

  /**
   * Null values are dropped silently. A value the raw object reports as not added sends no signal.
   */
  private void internalAdd(CUri property, TypedLexicalValue value) {
    if (null == value) {
      return;
    }
    if (_modified.addPropertyValue(property, value)) {
      signalCreateReference(property, value);
    }
  }

  /**
   * A value counts as a reference when its type string is exactly anyURI; its lexical form is
   * parsed as the referenced object's id.
   */
  private void signalCreateReference(CUri propertyName, TypedLexicalValue referent) {
    if (XSD_ANY_URI.toString().equals(referent.getType())) {
      CUri referentAsUri = CUri.create(referent.getLexicalForm());
      getListener().onCreateReference(getObjectId(), propertyName, referentAsUri);
    }
  }

  private void signalRemoveReference(CUri propertyName, TypedLexicalValue referent) {
    if (XSD_ANY_URI.toString().equals(referent.getType())) {
      CUri referentAsUri = CUri.create(referent.getLexicalForm());
      getListener().onRemoveReference(getObjectId(), propertyName, referentAsUri);
    }
  }

  public synchronized boolean isDirty() {
    return !_original.equals(_modified);
  }

  /**
   * Deleting an already empty object does nothing. Otherwise the listener is told before the
   * modified state is cleared, and the original snapshot remains, so isDeleting becomes true.
   */
  public synchronized void delete() {
    if (!_modified.isEmpty()) {
      getListener().onBeforeDelete(getObjectId());
      _modified.clear();
    }
  }

  public synchronized boolean isPersisted() {
    return !_original.isEmpty();
  }

  public synchronized boolean isCreating() {
    return _original.isEmpty() && !_modified.isEmpty();
  }

  public synchronized boolean isDeleting() {
    return !_original.isEmpty() && _modified.isEmpty();
  }

  /**
   * Parsed as isCreating() || (isPersisted() && !isDeleting()). Example: a non-empty original with
   * an empty modified state is persisted and deleting, so the result is false.
   */
  public boolean isExists() {
    return isCreating() || isPersisted() && !isDeleting();
  }

  /**
   * Guards reads and writes. It fails after delete until rematerialize or setSourceAndTarget
   * provides a non-empty modified state.
   */
  private void ensureNotEmpty() {
    if (isEmpty()) {
      String msg = TLNS.getMLMessage(
          "modelstore.session.no-type-object-delete-error").toString();
      throw new IllegalStateException(msg);
    }
  }

  synchronized boolean isEmpty() {
    return _modified.isEmpty();
  }

  /**
   * Package-private; PersistedImpl exposes it through its delegated API.
   */
  synchronized List<ChangeOperation> toLegacyOperations() {
    return _original.diff(_modified);
  }

  /**
   * Shows only the fragments of the id and type URIs.
   */
  @Override public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("PersistedObjectImpl(");
    buf.append("...#");
    buf.append(getObjectId().getFragment());
    buf.append(",");
    buf.append("...#");
    buf.append(getType().getFragment());
    buf.append(")");
    return buf.toString();
  }

  private static <T> HashSet<T> hashClone(Set<T> original) {
    return new HashSet<T>(original);
  }

  /**
   * These three getters fetch collaborators from the host on each call instead of caching them.
   */
  private ThingManager getThingManager() {
    return _host.asThingManager();
  }
  
  private StorageTypesTransform getTypesTransform() {
    return _host.asTypesTransform();
  }
  
  private InstanceEventListener getListener() {
    return _host.asEventListener();
  }
}
