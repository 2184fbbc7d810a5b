/*
 * Persists one object change, which ties a top-level object to the change set it belongs in, as a
 * model-store instance. create mints a unique CUri, builds the instance and sets creation time,
 * belongs-in link, top-level CUri and UUID; load wraps an existing instance or throws.
 * Single-valued properties go through the superclass setters, while tracked change records,
 * affected ontologies and deleted-object refs are multi-valued with add, remove and clear. merge
 * folds another object change's multi-valued properties into this one, and deleteFor removes the
 * backing instance through a session.
 */
package com.ibm.tyto.governance.impl;

import com.ibm.tyto.governance.Change;
import com.ibm.tyto.governance.ObjectChange;
import com.ibm.ws.fabric.modelstore.session.IPersistedInternal;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.support.xsd.XsdDateTime;
import com.galvofen.wsf.modelstore.CreateThingOperation;
import com.galvofen.wsf.modelstore.InstanceAccess;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.Date;

public final class ObjectChangeImpl extends ObjectChange {
    private static final String ROOT_ID = "root";
    private final IPersistedInternal _internal;

    public ObjectChangeImpl(IPersistedInternal internal) {
        _internal = internal;
    }

    @Override
    protected IPersistedInternal getInternal() {
        return _internal;
    }

    /**
     * ChangeSetImpl matches this property against its own id to find its object changes and change
     * records, so it must hold the owning change set's CUri.
     */
    public void setBelongsIn(CUri changeSetId) {
        setCUri(ChangeSetOntology.BELONGS_IN_PROPERTY, changeSetId);
    }

    public void setChangeType(Change.ChangeType changeType) {
        setString(ChangeSetOntology.CHANGE_TYPE_PROPERTY, changeType.getOntologyValue());        
    }

    public void setCreatedBy(String createdBy) {
        setString(ChangeSetOntology.CREATED_BY_PROPERTY, createdBy);
    }

    public void addDependsOn(CUri changeId) {
        getInternal().addProperty(ChangeSetOntology.DEPENDS_ON_PROPERTY, TypedLexicalValue.forUri(changeId));
    }

    public void setLabel(String label) {
        setTLV(RdfsConstants.RDFS_LABEL_CURI, TypedLexicalValue.createPlain(label, ROOT_ID));
    }

    public void setModified(XsdDateTime xsdDateTime) {
        setString(ChangeSetOntology.MODIFIED_PROPERTY, xsdDateTime.toLexical());
    }

    public void setModifiedBy(String modifiedBy) {
        setString(ChangeSetOntology.MODIFIED_BY_PROPERTY, modifiedBy);
    }

    public void setTopLevelCUri(CUri subjectId) {
        setCUri(ChangeSetOntology.TOP_LEVEL_CURI_PROPERTY, subjectId);
    }

    public void setTypeCUri(CUri typeCUri) {
        setCUri(ChangeSetOntology.TYPE_CURI_PROPERTY, typeCUri);
    }

    /**
     * ChangeSetImpl.listChangeRecords follows these links from an object change to its change
     * records.
     */
    public void addTracksChangesIn(CUri changeRecordId){
        getInternal().addProperty(ChangeSetOntology.TRACKS_CHANGES_IN_PROPERTY, TypedLexicalValue.forUri(changeRecordId));
    }

    public void addAffectedOntology(CUri ontologyId){
        getInternal().addProperty(ChangeSetOntology.AFFECTED_ONT_PROPERTY, TypedLexicalValue.forUri(ontologyId));
    }

    public void removeAffectedOntology(CUri ontologyId){
        getInternal().removeProperty(ChangeSetOntology.AFFECTED_ONT_PROPERTY, TypedLexicalValue.forUri(ontologyId));
    }
    
    public void clearAffectedOntologies(){

        getInternal().clearProperty(ChangeSetOntology.AFFECTED_ONT_PROPERTY);
    }

    public void addDeletedObjectRef(CUri objectId) {
        getInternal().addProperty(ChangeSetOntology.DELETED_OBJECT_REFS_PROPERTY, TypedLexicalValue.forUri(objectId));
    }

    public void removeDeletedObjectRef(CUri objectId) {
        getInternal().removeProperty(ChangeSetOntology.DELETED_OBJECT_REFS_PROPERTY, TypedLexicalValue.forUri(objectId));
    }

    public void clearDeletedObjectRefs() {
        getInternal().clearProperty(ChangeSetOntology.DELETED_OBJECT_REFS_PROPERTY);
    }
    
    /**
     * Merging is asymmetric: the source's tracked change records are added on top of existing
     * ones, while deleted-object refs and affected ontologies are cleared first and replaced by
     * the source's. For example, tracking {A} merged with a source tracking {B} ends up tracking A
     * and B, but affected ontologies {X} merged with a source holding {Y} become just {Y}. A
     * record already tracked is not filtered out before being added again.
     */
    public void merge(ObjectChange source) {
    	for(CUri tracksChangesIn : source.getTracksChangesIn()) {
    		addTracksChangesIn(tracksChangesIn);
    	}
    	
    	clearDeletedObjectRefs();
    	for(CUri deletedObjRef : source.getDeletedObjectRefs()) {
    		addDeletedObjectRef(deletedObjRef);
    	}
    	
    	clearAffectedOntologies();
    	for(CUri affectedOntology : source.getAffectedOntologies()) {
    		addAffectedOntology(affectedOntology);
    	}
    }
    
    /**
     * Removes only this object change's own instance through the given session; linked change
     * records are not touched here.
     */
    public void deleteFor(InstanceAccess session) {
        session.delete(getInternal());
    }

    /**
     * Each setter runs after operation.create because they all write through the internal it
     * returns; the owning change set and top-level CUri are fixed at creation.
     */
    public static ObjectChangeImpl create(InstanceAccess session, CUri changeSetCUri, CUri topLevelCUri) {
        final CUri objectChangeId = CUri.createUnique(ChangeSetOntology.BASE_INST_NS);
        final CreateThingOperation operation = session.createCreateOperation(objectChangeId);
        operation.setOntType(ChangeSetOntology.OBJECT_CHANGE_CLASS);
        final IPersistedInternal internal = (IPersistedInternal) operation.create();
        ObjectChangeImpl objectChange = new ObjectChangeImpl(internal);
        objectChange.setCreated(new XsdDateTime(new Date()));
        objectChange.setBelongsIn(changeSetCUri);
        objectChange.setTopLevelCUri(topLevelCUri);
        objectChange.setUUID(objectChangeId.getFragment());
        return objectChange;
    }

    /**
     * Throws a RuntimeException naming the id when the session finds no stored instance.
     */
    public static ObjectChangeImpl load(String id, InstanceAccess session) {
        final CUri subjectCUri = CUri.create(id);
        final IPersistedInternal internal = (IPersistedInternal) session.load(subjectCUri);
        if (!internal.isExists()) {
            throw new RuntimeException("No such ObjectChange: " + id);
        }
        return new ObjectChangeImpl(internal);
    }
}
