/*
 * Wraps the set of typed lexical values read from one property and offers several views of it. It
 * can give referenced objects resolved through the ThingManager, Java values converted by the
 * types transform, a single value, or a multi-locale string. The set given to create is held as
 * passed, while getAll returns a copy.
 */
package com.ibm.ws.fabric.modelstore.session.instances;

import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;
import com.ibm.ws.fabric.modelstore.session.StoredSet;
import com.ibm.ws.fabric.modelstore.session.providers.StorageTypesTransform;
import com.ibm.ws.fabric.modelstore.session.providers.ThingManager;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.MLString;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;

final class StoredSetImpl implements StoredSet {

  private static final Translations TLNS = ModelStoreGlobalization.getTranslations();

  private static final Log LOG = ModelStoreGlobalization.getLog(StoredSetImpl.class);

  /**
   * Held by reference; PersistedObjectImpl passes the set returned by its modified snapshot.
   */
  private final Set<TypedLexicalValue> _set;
  private final ThingManager _thingManager;
  private final StorageTypesTransform _typesTransform;
  
  // -- factories and construction ----------------

  static StoredSet create(
      Set<TypedLexicalValue> values,
      ThingManager thingManager,
      StorageTypesTransform typesTransform) {
    return new StoredSetImpl(values, thingManager, typesTransform);
  }

  private StoredSetImpl(
      Set<TypedLexicalValue> values, 
      ThingManager thingManager,
      StorageTypesTransform typesTransform) {
    _set = values;
    _thingManager = thingManager;
    _typesTransform = typesTransform;
  }

  // -- StoredSet ----------------

  public Set<IThing> toThings() {
    // Keeps only anyURI-typed values and resolves each lexical form to an IThing. Literals of
    // other types are skipped, so the result may be smaller than size().
    Set<IThing> things = new HashSet<IThing>();
    for (Iterator i = _set.iterator(); i.hasNext();) {
      TypedLexicalValue value = (TypedLexicalValue) i.next();
      if ("http://www.w3.org/2001/XMLSchema#anyURI".equals(value.getType())) {
        IThing thing = _thingManager.forId(CUri.create(value.getLexicalForm()));
        things.add(thing);
      }
    }
    return things;
  }

  // Validate as functional, and return first / single in stored set
  public TypedLexicalValue asFunctional() {
    // An empty set returns null through getOne; only more than one value is an error.
    if (1 < _set.size()) {
      MLMessage mlMsg = TLNS.getMLMessage("modelstore.session.stored-set-size-greater-than-one");
      mlMsg.addArgument(_set.size());
      throw new IllegalStateException(mlMsg.toString());
    }
    return getOne();    
  }
  
  // WARNING: This method does not check cardinality. When the caller expects a single value, they
  // should use asFunctional to validate conformance to the expected cardinality.
  public TypedLexicalValue getOne() {
    // With several values, which one is returned depends on the set's iteration order.
    return (0 == _set.size())
        ? null
        : _set.iterator().next();
  }

  /**
   * With a null target, each value gets its own Java class from the canonical mapping of its XSD
   * type, and a value with no type passes a null type URI to that mapping. Results go into a
   * HashSet, so values that convert to equal Java objects collapse into one.
   */
  public <T> Set<T> allAs(Class<T> targetType) {
    Set<T> allAs = new HashSet<T>();
    for (Iterator i = _set.iterator(); i.hasNext();) {
      TypedLexicalValue value = (TypedLexicalValue) i.next();
      Class<T> toType;
      if (null == targetType) {
        String valueType = value.getType();
        CUri valueTypeAsUri = null == valueType
            ? null
            : CUri.create(valueType);
        toType = _typesTransform.canonicalJavaTypeForXsdType(valueTypeAsUri);
      } else {
        toType = targetType;
      }
      allAs.add(_typesTransform.toJava(value, toType));
    }
    return allAs;
  }

  public MLString asMLString() {
    return MultiLocaleFillerStrategy.getInstance().literalsToMLString(_set);
  }
  
  public Set<TypedLexicalValue> getAll() {
    return new HashSet<TypedLexicalValue>(_set);
  }

  public int size() {
    return _set.size();
  }

  public ThingManager getThingSource() {
    return _thingManager;
  }

  /**
   * Returns the first anyURI value in iteration order, or null when no value is a reference, even
   * if literals are present.
   */
  public IThing getOneThing() {
    for (Iterator i = _set.iterator(); i.hasNext();) {
      TypedLexicalValue value = (TypedLexicalValue) i.next();
      if ("http://www.w3.org/2001/XMLSchema#anyURI".equals(value.getType())) {
        return _thingManager.forId(CUri.create(value.getLexicalForm()));
      }
    }
    return null;
  }

  public Set allAsJava() {
    return allAs(null);
  }

  public Object getOneAsJava() {
    // Passes null as the target class, leaving the choice of Java type to the transform.
    TypedLexicalValue one = getOne();
    return null == one
        ? null
        : _typesTransform.toJava(one, null);
  }

  public boolean isEmpty() {
    return _set.isEmpty();
  }

  @Override public String toString() {
    return "StoredSetImpl(" + _set.toString() + ")";
  }
}
