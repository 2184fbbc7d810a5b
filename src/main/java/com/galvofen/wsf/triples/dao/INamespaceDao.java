package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.NamespaceBean;

/**
 * Access to stored namespaces.
 */
public interface INamespaceDao {

    /** @return the namespace with the id, or null */
    NamespaceBean loadNamespace(Integer id);

    /** @return the stored namespace, inserted first when it is new */
    NamespaceBean registerNamespace(CUri namespace);
}
