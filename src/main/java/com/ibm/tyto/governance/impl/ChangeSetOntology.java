/*
 * Holds the URIs of the governance classes and properties, each the NS string plus a local name,
 * and the namespace under which governance instances are created. The governance records read and
 * write their properties through these constants, and the change set queries match predicates
 * against them.
 */
package com.ibm.tyto.governance.impl;

import com.galvofen.wsf.support.uri.CUri;

/**
 * The URIs of the governance classes and properties, and the namespace their instances live in.
 */
public final class ChangeSetOntology {

    /**
     * Private, so the class holds only constants and is never instantiated.
     */
    private ChangeSetOntology() {
    }

    /** The namespace of the governance classes and properties. */
    public static final String NS = "http://galvofen.com/ontology/governance#";

    /** Every governance instance (change set, object change, change record, history entry) lies here. */
    public static final CUri BASE_INST_NS = CUri.create("http://galvofen.com/governance/instances#");

    /**
     * Change.createInternal sets one of these as a new instance's ontology type.
     */
    public static final CUri CHANGE_SET_CLASS = CUri.create(NS + "ChangeSet");
    public static final CUri OBJECT_CHANGE_CLASS = CUri.create(NS + "ObjectChange");
    public static final CUri CHANGE_RECORD_CLASS = CUri.create(NS + "ChangeRecord");
    public static final CUri CHANGE_HISTORY_CLASS = CUri.create(NS + "ChangeHistory");

    /**
     * Shared by every governance record: Change reads uuid, created and createdBy, with created
     * holding an XsdDateTime in lexical form.
     */
    public static final CUri UUID_PROPERTY = CUri.create(NS + "uuid");
    public static final CUri CREATED_PROPERTY = CUri.create(NS + "created");
    public static final CUri CREATED_BY_PROPERTY = CUri.create(NS + "createdBy");
    public static final CUri MODIFIED_PROPERTY = CUri.create(NS + "modified");
    public static final CUri MODIFIED_BY_PROPERTY = CUri.create(NS + "modifiedBy");

    /** Of a change set. */
    public static final CUri CHANGE_SET_PUBLIC_ID_PROPERTY = CUri.create(NS + "publicId");
    /**
     * Holds a Status ontology value such as Pending, not the enum name; the active-set query
     * matches Draft, Pending and Approved.
     */
    public static final CUri CHANGE_SET_STATE_PROPERTY = CUri.create(NS + "state");
    public static final CUri EXTERNAL_LINK_PROPERTY = CUri.create(NS + "externalLink");
    public static final CUri TAGGED_BY_PROPERTY = CUri.create(NS + "taggedBy");
    public static final CUri CHANGE_HISTORY_PROPERTY = CUri.create(NS + "changeHistory");

    /** Of an object change. */
    public static final CUri BELONGS_IN_PROPERTY = CUri.create(NS + "belongsIn");
    /**
     * Each value is a change record's id stored as an xsd:anyURI, which the submission-id query
     * joins on.
     */
    public static final CUri TRACKS_CHANGES_IN_PROPERTY = CUri.create(NS + "tracksChangesIn");
    public static final CUri CHANGE_TYPE_PROPERTY = CUri.create(NS + "changeType");
    public static final CUri DEPENDS_ON_PROPERTY = CUri.create(NS + "dependsOn");
    public static final CUri TOP_LEVEL_CURI_PROPERTY = CUri.create(NS + "topLevelObject");
    public static final CUri TYPE_CURI_PROPERTY = CUri.create(NS + "typeOfObject");
    public static final CUri AFFECTED_ONT_PROPERTY = CUri.create(NS + "affectedOntology");
    public static final CUri DELETED_OBJECT_REFS_PROPERTY = CUri.create(NS + "deletedObjectRef");

    /** Of a change record. */
    public static final CUri CHANGE_SUBMISSION_ID = CUri.create(NS + "changeSubmissionId");

    /** Of a history entry. */
    public static final CUri HISTORY_OF_PROPERTY = CUri.create(NS + "historyOf");
    /**
     * Holds a ChangeSetAction name, unlike state, which holds the ontology value.
     */
    public static final CUri CHANGE_SET_ACTION_PROPERTY = CUri.create(NS + "changeSetAction");
}
