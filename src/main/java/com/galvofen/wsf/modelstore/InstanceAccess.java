package com.galvofen.wsf.modelstore;

import com.galvofen.framework.model.ModelQuery;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.wsf.model.IThing;
import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.query.result.ModelQueryResult;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A session on a store: the instances it created or loaded, and their edits until a commit.
 */
public interface InstanceAccess {

    IThing load(CUri id);

    CreateThingOperation createCreateOperation(CUri id);

    LoadThingOperation createLoadOperation(CUri id);

    void save(IThing thing);

    void delete(IThing thing);

    /** Drops the edits of the instance. */
    void revert(IThing thing);

    /** Applies the edits and moves the session to the new version. */
    void commit();

    GovernedCommitInfo governedCommit();

    /** @return the commit's info, with the change set it went to when a journal took it */
    GovernedCommitInfo governedCommit(GovernedCommitInfo info);

    /** Drops every edit. */
    void rollback();

    /** @return the edits, with the session version as basis */
    ModelChanges asModelChanges();

    long getSessionVersion();

    MetadataRegistry getMetadataRegistry();

    List find(Class[] types, ModelQuery query);

    Map<CUri, Map<CUri, Set<Object>>> findProperties(ModelQuery query, Set<CUri> predicates);

    ModelQueryResult findAll(ModelQuery query);

    /** @return true when no statement's subject lies in the namespace */
    boolean isNamespaceEmpty(URI namespace);

    boolean hasChanges();

    Object sessionToken();

    /** @throws IllegalArgumentException when the caller's named-queries.properties lacks the name */
    ModelQuery namedQuery(String queryName);

    ModelQuery explicitQuery(String description, String rdqlQuery);
}
