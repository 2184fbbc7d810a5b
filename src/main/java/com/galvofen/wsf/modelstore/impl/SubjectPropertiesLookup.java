package com.galvofen.wsf.modelstore.impl;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Reads the properties of a subject at a version.
 */
public interface SubjectPropertiesLookup {

    Map<CUri, Set<TypedLexicalValue>> loadRawProperties(long version, CUri id);

    /** @return when the subject's type was last set, or null when it has none at the version */
    Date getCreatedDateForSubject(long version, CUri subjectUri);

    /** @return when the subject last changed, or null when it has no type at the version */
    Date getModifiedDateForSubject(long version, URI subjectUri);
}
