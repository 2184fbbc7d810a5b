package com.ibm.ws.fabric.modelstore.session.providers;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * Converts between stored values and Java values.
 */
public interface StorageTypesTransform {

    /** @return the Java class that values of the XSD datatype convert to; null means plain */
    <T> Class<T> canonicalJavaTypeForXsdType(CUri xsdType);

    /** @param type the Java class to give; null picks it from the value's datatype */
    <T> T toJava(TypedLexicalValue value, Class<T> type);

    /** @param xsdType the datatype to store the value as; null picks it from the value's class */
    TypedLexicalValue toStorage(Object value, CUri xsdType);
}
