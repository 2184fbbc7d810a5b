package com.ibm.tyto.query.result;

import com.ibm.ws.fabric.support.collections.ConcurrentAutoMap;
import com.galvofen.support.rdf.OwlTypeUris;
import com.galvofen.support.rdf.RdfsConstants;
import com.galvofen.wsf.support.uri.CUri;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class CUriAbbreviator {

    /**
     * The counter starts at 9, so the first generated abbreviation is "n10". Generated names all
     * begin with "n", so they never clash with the fixed rdf, rdfs, owl and xsd prefixes.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(9);
    private static final ConcurrentHashMap<CUri, String> ABBREVIATIONS = createAbbreviations();
    
    private CUriAbbreviator() {}
    
    /**
     * Ensures a 1-to-1 mapping between CUri and some short abbreviation. For now,
     * a static counter is enough to ensure uniqueness. If we wanted to persist or 
     * weakly reference these, we'd need something smarter.
     */
    static String abbreviateNamespace(CUri fullNs) {
        // Keyed by the namespace part only, so every CUri in one namespace gets the same
        // abbreviation.
        return ABBREVIATIONS.get(fullNs.getNamespaceUri());
    }
    
    private static ConcurrentHashMap<CUri, String> createAbbreviations() {
        ConcurrentHashMap<CUri, String> result = new ConcurrentAutoMap<CUri, String>() {
            @Override
            public String create(CUri key) {
                return "n" + COUNTER.incrementAndGet();
            }
        };
        
        // add common ones.
        result.put(OwlTypeUris.RDF_NS_CURI, "rdf");
        result.put(RdfsConstants.RDFS_NS_CURI, "rdfs");
        result.put(OwlTypeUris.OWL_NS_CURI, "owl");
        result.put(CUri.create("http://www.w3.org/2001/XMLSchema#"), "xsd");
        return result;
    }
    
}
