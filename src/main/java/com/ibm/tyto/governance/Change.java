package com.ibm.tyto.governance;

import com.ibm.tyto.governance.impl.ChangeSetOntology;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.support.xsd.XsdDateTime;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.HashSet;
import java.util.Set;

/**
 * The base of the governance records (change sets, object changes, change records and history
 * entries). Each is a persisted instance under {@link ChangeSetOntology#BASE_INST_NS}, read and
 * edited through the session that created or loaded it.
 */
public abstract class Change {

    /**
     * What an object change does to its top-level object.
     */
    public enum ChangeType {
        ADD("Add"), MODIFY("Modify"), DELETE("Delete");

        private final String _ontologyValue;

        ChangeType(String ontologyValue) {
            _ontologyValue = ontologyValue;
        }

        /** @return the value stored for the type */
        public String getOntologyValue() {
            return _ontologyValue;
        }
    }

    protected abstract IPersistedInternal getInternal();

    public String getId() {
        return getInternal().getObjectId().toString();
    }

    public String getUUID() {
        return getString(ChangeSetOntology.UUID_PROPERTY);
    }

    public void setUUID(String uuid) {
        setString(ChangeSetOntology.UUID_PROPERTY, uuid);
    }

    public XsdDateTime getCreated() {
        String created = getString(ChangeSetOntology.CREATED_PROPERTY);
        return null == created ? null : XsdDateTime.parse(created);
    }

    public void setCreated(XsdDateTime created) {
        setString(ChangeSetOntology.CREATED_PROPERTY, created.toLexical());
    }

    public String getCreatedBy() {
        return getString(ChangeSetOntology.CREATED_BY_PROPERTY);
    }

    /** @return the lexical form of the property's value, or null when it has none */
    protected String getString(CUri property) {
        TypedLexicalValue value = getInternal().getProperty(property).getOne();
        return null == value ? null : value.getLexicalForm();
    }

    /** @return the lexical forms of the property's values */
    protected Set<String> getStrings(CUri property) {
        Set<String> values = new HashSet<String>();
        for (TypedLexicalValue value : getInternal().getProperty(property).getAll()) {
            values.add(value.getLexicalForm());
        }
        return values;
    }

    protected Set<CUri> getCUris(CUri property) {
        Set<CUri> values = new HashSet<CUri>();
        for (String value : getStrings(property)) {
            values.add(CUri.create(value));
        }
        return values;
    }

    /** Sets the property's one value, as an xsd:string; null clears it. */
    protected void setString(CUri property, String value) {
        setTLV(property, null == value ? null : TypedLexicalValue.forString(value));
    }

    /** Sets the property's one value, as an xsd:anyURI; null clears it. */
    protected void setCUri(CUri property, CUri value) {
        setTLV(property, null == value ? null : TypedLexicalValue.forUri(value));
    }

    /** Sets the property's one value; null clears it. */
    protected void setTLV(CUri property, TypedLexicalValue value) {
        getInternal().clearProperty(property);
        if (null != value) {
            getInternal().addProperty(property, value);
        }
    }

    /** @return a new instance of the type in the session, with a unique id under BASE_INST_NS */
    protected static IPersistedInternal createInternal(InstanceAccess session, CUri type) {
        CreateThingOperation operation =
                session.createCreateOperation(CUri.createUnique(ChangeSetOntology.BASE_INST_NS));
        operation.setOntType(type);
        return (IPersistedInternal) operation.create();
    }

    /** @throws IllegalArgumentException when no such instance is stored */
    protected static IPersistedInternal loadInternal(InstanceAccess session, String id) {
        IPersistedInternal internal = (IPersistedInternal) session.load(CUri.create(id));
        if (!internal.isExists()) {
            throw new IllegalArgumentException("No such governance object: " + id);
        }
        return internal;
    }
}
