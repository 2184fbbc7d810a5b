package com.galvofen.framework.triples;

import com.galvofen.wsf.support.uri.CUri;
import com.ibm.tyto.query.model.TripleQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * What to select from a store: a triple query, or an RDQL text whose parameters ?_0, ?_1, ...
 * are the URIs added, read at a version (the current one by default).
 */
public class SubsetSpecification {

    private TripleQuery _tripleQuery;
    private String _rdqlQuery;
    private final List<CUri> _parameters = new ArrayList<CUri>();
    private long _version = -1;

    public TripleQuery getTripleQuery() {
        return _tripleQuery;
    }

    public void setTripleQuery(TripleQuery tripleQuery) {
        _tripleQuery = tripleQuery;
    }

    public String getRdqlQuery() {
        return _rdqlQuery;
    }

    public void setRdqlQuery(String rdqlQuery) {
        _rdqlQuery = rdqlQuery;
    }

    /** Binds the next parameter, ?_0 first. */
    public void addParameter(CUri uri) {
        _parameters.add(uri);
    }

    public List<CUri> getParameters() {
        return _parameters;
    }

    /** @return the version the RDQL is read at, -1 for the current one */
    public long getVersion() {
        return _version;
    }

    public void setVersion(long version) {
        _version = version;
    }
}
