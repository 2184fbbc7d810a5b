/*
 * Declares how values are found by id or by typed lexical value, and how they are stored, each
 * read through a ValueTypeProfile. TripleStoreImpl and QuerySql use load to look a value up
 * without storing it.
 */
package com.galvofen.wsf.triples.dao;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;

/**
 * Access to stored values.
 */
public interface IValueDao {

    ObjectBean load(Integer id, ValueTypeProfile profile);

    ObjectBean load(TypedLexicalValue value, ValueTypeProfile profile);

    ObjectBean save(TypedLexicalValue value, ValueTypeProfile profile);

    ObjectBean forceLoad(TypedLexicalValue value, ValueTypeProfile profile);

    UriBean loadUri(CUri uri);
}
