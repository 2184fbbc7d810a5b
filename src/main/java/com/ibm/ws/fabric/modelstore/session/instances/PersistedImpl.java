/*
 * Adapts a stored object to the IPersisted API, which works with String and URI names. On read,
 * stored typed lexical values are turned into IThing references or Java values according to
 * property metadata, and functional properties collapse to a single value. On write, incoming Java
 * values, collections and IPersisted instances are converted to typed lexical values for the
 * property's range before they are handed to the wrapped PersistedObjectImpl. Once markReadOnly is
 * called, the String and URI mutators throw. The CUri-typed delegated methods pass straight
 * through without that check. Creation and modification dates come from the loader, keyed by
 * object id.
 */
package com.ibm.ws.fabric.modelstore.session.instances;

import com.ibm.websphere.repository.base.BaseOntology;
import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.ibm.ws.fabric.modelstore.session.IPersistedObject;
import com.ibm.ws.fabric.modelstore.session.StoredSet;
import com.ibm.ws.fabric.modelstore.session.providers.CreatedAndModifiedLoader;
import com.ibm.ws.fabric.modelstore.session.providers.MetadataForInstanceAccess;
import com.ibm.ws.fabric.modelstore.session.providers.StorageTypesTransform;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.support.g11n.logging.Log;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.metadata.ClassInfo;
import com.galvofen.wsf.model.IPersisted;
import com.galvofen.wsf.modelstore.metadata.IMetadataView;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class provides an adapter between the IPersisted API and the lower-level
 * PersistedObjectImpl. 
 */
public class PersistedImpl implements IPersisted, IPersistedObject, IMetadataView, IPersistedInternal {
  private static final Translations TLNS = ModelStoreGlobalization.getTranslations();

  private static final Log LOG = ModelStoreGlobalization.getLog(PersistedImpl.class);

  /**
   * Static factory equivalent to the public constructor; neither validates its arguments.
   */
  public static PersistedImpl adapt(
      PersistedObjectImpl adapted,
      MetadataForInstanceAccess metadata,
      StorageTypesTransform typesTransform,
      CreatedAndModifiedLoader dates) {
    return new PersistedImpl(adapted, metadata, typesTransform, dates);
  }

  /**
   * Range used for every object property, so values written to object properties become
   * anyURI-typed literals, which PersistedObjectImpl treats as references.
   */
  private static final CUri XSD_ANY_URI = CUri.create("http://www.w3.org/2001/XMLSchema#anyURI");
  
  private final PersistedObjectImpl _adapted;
  /**
   * Set only by markReadOnly and never cleared, so an instance stays read-only once marked.
   */
  private boolean _readOnly = false;
  private final MetadataForInstanceAccess _metadata;
  private final CreatedAndModifiedLoader _dates;
  private final ToFunctionalValueStrategy _toFunctional;
  private final IsShellStrategy _isShell;
  private final ToInternalStrategy _toInternal;

  public PersistedImpl(
      PersistedObjectImpl adapted,
      MetadataForInstanceAccess metadata,
      StorageTypesTransform typesTransform,
      CreatedAndModifiedLoader dates) {
    _adapted = adapted;
    _metadata = metadata;
    _dates = dates;
    _toFunctional = ToFunctionalValueStrategy.getInstance();
    _isShell = IsShellStrategy.INSTANCE;
    _toInternal = ToInternalStrategy.create(typesTransform);
  }

  public String getId() {
    return _adapted.getObjectId().toString();
  }

  public URI getURI() {
    return _adapted.getObjectId().asUri();
  }

  public URI getDeclaredType() {
    return _adapted.getType().asUri();
  }

  public Set<URI> propertyNameSet() {
    return Utils.toUrisFromCUris(_adapted.propertyNames());
  }

  public Object getProperty(String name) {
    return internalGetProperty(CUri.create(name));
  }

  public Object getProperty(URI name) {
    return getProperty(name.toString());
  }
  
  /**
   * Reads the stored values and converts them to external form. When the metadata marks the
   * property functional, the result is reduced to one value; otherwise the whole Set is returned,
   * possibly empty.
   */
  public Object internalGetProperty(CUri name) {
    StoredSet values = _adapted.getProperty(name);
    Set asExternalForm = toExternalForm(name, values);
    return _metadata.isFunctional(name)
        ? _toFunctional.valueFor(asExternalForm) 
        : asExternalForm;
  }
  
  /**
   * Object properties resolve their anyURI values to IThing instances through the stored set's
   * ThingManager. Every other property yields Java values, with the type chosen per value from its
   * XSD type.
   */
  private Set toExternalForm(CUri name, StoredSet values) {
    return _metadata.isObjectProperty(name)
        ? values.toThings()
        : values.allAsJava();
  }

  /**
   * Throws IllegalStateException with a localized message naming this instance; called before each
   * write made through the String and URI entry points.
   */
  private void ensureNotReadOnly() {
    if (_readOnly) {
      MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.modify-read-only-instance-error");
      mlMsg.addArgument(this);
      throw new IllegalStateException(mlMsg.toString());
    }
  }

  public void addProperty(URI name, Object value) {
    addProperty(name.toString(), value);
  }

  public void addProperty(String name, Object value) {
    addProperty(CUri.create(name), value);
  }

  /**
   * A Collection value is split into one add per element, each converted against the same range
   * type; any other value, including null, is added as one.
   */
  private void addProperty(CUri name, Object value) {
    CUri rangeType = internalRangeType(name);
    if (value instanceof Collection) {
      internalAddPropertyValues(name, (Collection) value, rangeType);
    } else {
      internalAddPropertyValue(name, value, rangeType);
    }
  }
  /**
   * Example: an object property always gets anyURI, whatever its declared range; a datatype
   * property gets whatever range the metadata holds.
   */
  private CUri internalRangeType(CUri name) {
    if (_metadata.isObjectProperty(name)) {
      return XSD_ANY_URI;
    }
    return _metadata.getRange(name);
  }

  private void internalAddPropertyValues(CUri name, Collection values, CUri rangeType) {
    for (Object value : values) {
      internalAddPropertyValue(name, value, rangeType);
    }
  }

  private void internalAddPropertyValue(CUri name, Object nonCollectionValue, CUri rangeType) {
    ensureNotReadOnly();
    _adapted.addProperty(name, incomingToTypedLexicalValue(nonCollectionValue, rangeType));
  }

  /**
   * Null passes through as null, which the wrapped object ignores on add. An IPersisted is first
   * replaced by its URI, so it converts to a reference instead of being handed whole to the
   * strategy.
   */
  private TypedLexicalValue incomingToTypedLexicalValue(Object incoming, CUri targetType) {
    if (null == incoming) {
      return null;
    }
    Object toConvert = toReferenceIfPersisted(incoming);
    return _toInternal.internalValueFor(toConvert, targetType);
  }
  
  private Object toReferenceIfPersisted(Object value) {
    Object converted;
    if (value instanceof IPersisted) {
      converted = ((IPersisted) value).getURI();
    } else {
      converted = value;
    }
    return converted;
  }
  
  public void setProperty(URI name, Object value) {
    setProperty(name.toString(), value);
  }

  public void setProperty(String name, Object value) {
    setProperty(CUri.create(name), value);
  }

  private void setProperty(CUri name, Object value) {
    internalSetProperty(name, value);
  }

  /**
   * The read-only check runs once, before any value is touched; adds instead check once per value.
   */
  private void internalSetProperty(CUri name, Object value) {
    ensureNotReadOnly();
    CUri rangeType = internalRangeType(name);
    if (value instanceof Collection) {
      internalSetPropertyValues(name, (Collection) value, rangeType);
    } else {
      internalSetPropertyValue(name, value, rangeType);
    }
  }

  private void internalSetPropertyValue(CUri name, Object nonCollectionValue, CUri rangeType) {
    _adapted.setProperty(name, incomingToTypedLexicalValue(nonCollectionValue, rangeType));
  }

  /**
   * The incoming values are converted first, only to decide which stored values to drop. Each
   * stored value not among them is removed through the delegated CUri overload, then every
   * incoming value is added, and values already present are skipped by the wrapped object.
   * Example: stored {a, b} with incoming [b, c] removes a and adds c.
   */
  private void internalSetPropertyValues(CUri name, Collection values, CUri rangeType) {
    Collection incoming = incomingToTypedLexicalValues(values, rangeType);
    StoredSet existings = _adapted.getProperty(name);
    for (TypedLexicalValue existing : existings.getAll()) {
      if (!incoming.contains(existing)) {
        removeProperty(name, existing);
      }
    }
    for (Object value : values) {
      internalAddPropertyValue(name, value, rangeType);
    }
  }

  private List<TypedLexicalValue> incomingToTypedLexicalValues(Collection values, CUri rangeType) {
    List<TypedLexicalValue> literals = new ArrayList<TypedLexicalValue>();
    for (Object incoming : values) {
      literals.add(incomingToTypedLexicalValue(incoming, rangeType));
    }
    return literals;
  }

  public void removeProperty(URI name, Object value) {
    removeProperty(name.toString(), value);
  }

  public void removeProperty(String name, Object value) {
    internalRemoveProperty(CUri.create(name), value);
  }

  /**
   * Removal takes a single value only; a Collection is rejected with IllegalArgumentException
   * instead of being removed element by element.
   */
  private void internalRemoveProperty(CUri name, Object value) {
    ensureNotReadOnly();
    if (value instanceof Collection) {
      String msg = TLNS.getMLMessage(
          "modelstore.session.collection-removal-error").toString();
      throw new IllegalArgumentException(msg);
    }
    CUri rangeType = internalRangeType(name);
    _adapted.removeProperty(name, incomingToTypedLexicalValue(value, rangeType));
  }

  /**
   * Compares against the external form that getProperty returns. For an object property, value
   * must therefore be an IThing; for a functional property it is matched by equals against the
   * single value.
   */
  public boolean hasProperty(String name, Object value) {
    Object container = getProperty(name);
    return contains(container, value);
  }
  
  private boolean contains(Object container, Object value) {
    return container instanceof Collection
        ? ((Collection) container).contains(value)
        : isEqual(container, value);
  }

  /**
   * A null container, as a functional property with no value may give, matches only a null value.
   */
  private boolean isEqual(Object container, Object value) {
    return null == container ? null == value : container.equals(value);
  }

  public boolean hasProperty(URI name, Object value) {
    return hasProperty(name.toString(), value);
  }

  public Date getDateCreated() {
    return _dates.getCreatedDate(getObjectId());
  }

  public Date getDateModified() {
    return _dates.getModifiedDate(getObjectId());
  }

  /**
   * Always throws UnsupportedOperationException.
   */
  public Object sessionToken() {
    throw new UnsupportedOperationException();
  }

  /**
   * Checks only whether the property name is present in the current modified state, not any
   * particular value.
   */
  private boolean isSetOnPersisted(CUri propertyName) {
    return propertyNames().contains(propertyName);
  }

  /**
   * An object counts as a child exactly when the top-level parent property is set; isTopLevel is
   * the negation.
   */
  public boolean isChildObject() {
    return isSetOnPersisted(BaseOntology.Properties.TOP_LEVEL_PARENT_CURI);
  }

  public boolean isTopLevel() {
    return !isSetOnPersisted(BaseOntology.Properties.TOP_LEVEL_PARENT_CURI);
  }

  public ClassInfo getClassInfo() {
    return _metadata.getClassInfo(getType());
  }

  /**
   * Emptiness is decided by the shell strategy applied to the wrapped object, not by
   * PersistedObjectImpl's own empty check.
   */
  public boolean isEmpty() {
    return _isShell.isShell(_adapted);
  }

  public void markReadOnly() {
    _readOnly = true;
  }

  public boolean isReadOnly() {
    return _readOnly;
  }

  // -- delegated API ----------------

  public Set<CUri> propertyNames() { return _adapted.propertyNames(); }
  public CUri getObjectId() { return _adapted.getObjectId(); }
  public CUri getType() { return _adapted.getType(); }
  /**
   * This getter and the mutators below forward straight to the wrapped object, with no read-only
   * check and no type conversion, so callers must supply values already in stored form.
   */
  public StoredSet getProperty(CUri propertyName) { return _adapted.getProperty(propertyName); }
  public void setProperty(CUri propertyName, TypedLexicalValue value) { _adapted.setProperty(propertyName, value); }
  public void setProperty(CUri propertyName, Set<TypedLexicalValue> values) { _adapted.setProperty(propertyName, values); }
  public void addProperty(CUri propertyName, TypedLexicalValue value) { _adapted.addProperty(propertyName, value); }
  public void clearProperty(CUri propertyName) { _adapted.clearProperty(propertyName); }
  public void removeProperty(CUri propertyName, TypedLexicalValue value) { _adapted.removeProperty(propertyName, value); }
  public boolean isDirty() { return _adapted.isDirty(); }
  public void delete() { _adapted.delete(); }
  public boolean isPersisted() { return _adapted.isPersisted(); }
  public boolean isCreating() { return _adapted.isCreating(); }
  public boolean isDeleting() { return _adapted.isDeleting(); }
  public boolean isExists() { return _adapted.isExists(); }
  public List<ChangeOperation> toLegacyOperations() { return _adapted.toLegacyOperations(); }

  /**
   * Exposes the wrapped object itself, so changes made through it bypass the read-only flag.
   */
  public PersistedObjectImpl asPersistedObjectImpl() { return _adapted; }
  
  @Override public String toString() { 
    StringBuffer buf = new StringBuffer();
    buf.append("PersistedImpl(");
    buf.append(_adapted);
    buf.append(")");
    return buf.toString();
  }
}
