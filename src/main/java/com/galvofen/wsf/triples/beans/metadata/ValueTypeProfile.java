package com.galvofen.wsf.triples.beans.metadata;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.ObjectBean;

/**
 * How one kind of value is stored: its table, bean class, type code and hash.
 */
public interface ValueTypeProfile {

    String getTableName();

    Class getPersistentClass();

    /** @return the code that w_statement.obj_typ_cd holds for values of this profile */
    Integer getTypeCode();

    /** @return the column that holds the digest values are looked up by */
    String getHashFieldName();

    Object asJavaValue(TypedLexicalValue value);

    /** @return the digest of a Java value, as stored in the hash column */
    Object toHashed(Object javaValue);

    ObjectBean createBeanForJavaValue(Object javaValue);
}
