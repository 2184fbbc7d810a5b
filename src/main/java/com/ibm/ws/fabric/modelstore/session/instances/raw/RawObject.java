package com.ibm.ws.fabric.modelstore.session.instances.raw;

import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.RemoveChange;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A snapshot of an instance: the values of each of its properties. A property without values
 * has no entry, so two snapshots with the same values are equal.
 */
public final class RawObject {

  private final CUri _id;
  private final Map<CUri, Set<TypedLexicalValue>> _properties = new HashMap<CUri, Set<TypedLexicalValue>>();

  private RawObject(CUri id) {
    _id = id;
  }

  /** @return a snapshot holding a copy of the values */
  public static RawObject create(CUri id, Map<CUri, Set<TypedLexicalValue>> properties) {
    RawObject raw = new RawObject(id);
    for (Map.Entry<CUri, Set<TypedLexicalValue>> entry : properties.entrySet()) {
      if (!entry.getValue().isEmpty()) {
        raw._properties.put(entry.getKey(), new HashSet<TypedLexicalValue>(entry.getValue()));
      }
    }
    return raw;
  }

  public CUri getId() {
    return _id;
  }

  /** @return the values by property, held by this snapshot: change them through its methods */
  public Map<CUri, Set<TypedLexicalValue>> toMap() {
    return _properties;
  }

  public boolean isEmpty() {
    return _properties.isEmpty();
  }

  public Set<CUri> propertyNames() {
    return new HashSet<CUri>(_properties.keySet());
  }

  /** @return the values of the property, as held; empty when it has none */
  public Set<TypedLexicalValue> getPropertyValues(CUri property) {
    Set<TypedLexicalValue> values = _properties.get(property);
    return (null == values) ? Collections.<TypedLexicalValue>emptySet() : values;
  }

  /** Makes the value the property's only one. */
  public void setPropertyValue(CUri property, TypedLexicalValue value) {
    _properties.remove(property);
    addPropertyValue(property, value);
  }

  /** @return true when the property did not hold the value */
  public boolean addPropertyValue(CUri property, TypedLexicalValue value) {
    return _properties.computeIfAbsent(property, p -> new HashSet<TypedLexicalValue>()).add(value);
  }

  /** @return true when the property held the value */
  public boolean clearPropertyValue(CUri property, TypedLexicalValue value) {
    Set<TypedLexicalValue> values = _properties.get(property);
    boolean removed = null != values && values.remove(value);
    if (removed && values.isEmpty()) {
      _properties.remove(property);
    }
    return removed;
  }

  public void clear() {
    _properties.clear();
  }

  /** @return the removes and then the adds that turn this snapshot into the target */
  public List<ChangeOperation> diff(RawObject target) {
    List<ChangeOperation> operations = new ArrayList<ChangeOperation>();
    valuesMissingFrom(target, false, operations);
    target.valuesMissingFrom(this, true, operations);
    return operations;
  }

  private void valuesMissingFrom(RawObject other, boolean add, List<ChangeOperation> operations) {
    for (Map.Entry<CUri, Set<TypedLexicalValue>> entry : _properties.entrySet()) {
      for (TypedLexicalValue value : entry.getValue()) {
        if (!other.getPropertyValues(entry.getKey()).contains(value)) {
          ChangeOperation op = add ? new AddChange() : new RemoveChange();
          op.setSubject(_id);
          op.setProperty(entry.getKey());
          op.setValue(value);
          operations.add(op);
        }
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof RawObject && _id.equals(((RawObject) obj)._id)
      && _properties.equals(((RawObject) obj)._properties);
  }

  @Override
  public int hashCode() {
    return _id.hashCode();
  }

  @Override
  public String toString() {
    return "RawObject(" + _id + " " + _properties + ")";
  }
}
