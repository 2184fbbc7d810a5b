/*
 * At construction, runs three RDQL queries at one store version to record which properties are
 * functional, which are object properties and each property's range. getPropertyInfo then answers
 * from these in-memory sets and map without querying the store again, so the object does not see
 * statements written later.
 */
package com.galvofen.wsf.modelstore.impl;

import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.model.metadata.PropertyInfo;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The metadata of one version, read from the store's owl:FunctionalProperty, owl:ObjectProperty
 * and rdfs:range statements at that version.
 */
class StoreMetadataRegistry implements MetadataRegistry {

    private final Set<CUri> _functional;
    private final Set<CUri> _objectProperties;
    /**
     * When a property has several range statements, the row read last wins, so only one range is
     * kept for each property.
     */
    private final Map<CUri, CUri> _ranges = new HashMap<CUri, CUri>();

    StoreMetadataRegistry(TripleStore store, long version) {
        _functional = subjects(store, version, OwlTypeUris.RDF_TYPE_CURI, OwlTypeUris.OWL_FUNCTIONAL_PROPERTY_CURI);
        _objectProperties = subjects(store, version, OwlTypeUris.RDF_TYPE_CURI, OwlTypeUris.OWL_OBJECT_PROPERTY_CURI);
        for (TypedLexicalValue[] row : store.resultsForQuery(
                spec("select ?p, ?r where (?p <" + RdfsConstants.RDFS_RANGE_CURI + "> ?r)", version))) {
            // The columns follow the select order: 0 is ?p and 1 is ?r.
            _ranges.put(CUri.create(row[0].getLexicalForm()), CUri.create(row[1].getLexicalForm()));
        }
    }

    /**
     * Gives every subject s that has a statement s predicate object at the version; both URIs are
     * placed between angle brackets in the query text.
     */
    private static Set<CUri> subjects(TripleStore store, long version, CUri predicate, CUri object) {
        Set<CUri> subjects = new HashSet<CUri>();
        for (TypedLexicalValue[] row : store.resultsForQuery(
                spec("select ?p where (?p <" + predicate + "> <" + object + ">)", version))) {
            subjects.add(CUri.create(row[0].getLexicalForm()));
        }
        return subjects;
    }

    private static SubsetSpecification spec(String rdql, long version) {
        SubsetSpecification spec = new SubsetSpecification();
        spec.setRdqlQuery(rdql);
        spec.setVersion(version);
        return spec;
    }

    /**
     * Returns a fresh view over the recorded data; a property the version never declared is
     * neither functional nor an object property, and its range is null.
     */
    public PropertyInfo getPropertyInfo(final CUri property) {
        return new PropertyInfo() {
            public boolean isFunctional() {
                return _functional.contains(property);
            }

            public boolean isObjectProperty() {
                return _objectProperties.contains(property);
            }

            public CUri getRange() {
                return _ranges.get(property);
            }
        };
    }
}
