/*
 * Loads namespaces by id, and registers a namespace text by returning its stored row, inserting a
 * new one only when a query on that text finds none. Rows become NamespaceBean objects through the
 * base class's row mapper.
 */
package com.ibm.tyto.jdbc.dao;

import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.dao.INamespaceDao;

import org.springframework.jdbc.core.RowMapper;

/**
 * Stores each namespace once, in w_namespace.
 */
public final class NamespaceDao extends BaseDAO implements INamespaceDao
{

    public NamespaceBean loadNamespace(Integer id)
    {
        return (NamespaceBean) loadOneOrNone("SELECT * FROM w_namespace WHERE id = ?", new Object[] { id });
    }

    public NamespaceBean registerNamespace(CUri namespace)
    {
        NamespaceBean found = (NamespaceBean) loadOneOrNone("SELECT * FROM w_namespace WHERE namespace = ?",
                new Object[] { namespace.toString() });
        // A null result means no row holds this text yet, so a bean carrying only the namespace
        // text is inserted.
        if(null == found)
        {
            found = new NamespaceBean();
            found.setNamespace(namespace.toString());
            getPersistenceStore().insertObject(found);
        }
        return found;
    }

    protected RowMapper getRowMapper()
    {
        return super.constructRowMapper(NamespaceBean.class);
    }
}
