package com.galvofen.framework.model;

import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.wsf.support.uri.CUri;

/**
 * An RDQL query with a name that describes it. Its parameters ?_0, ?_1, ... are bound in order by
 * uriParam.
 */
public class ModelQuery {

    private final String _name;
    private final String _rdql;
    private final SubsetSpecification _spec = new SubsetSpecification();

    public ModelQuery(String name, String rdql) {
        _name = name;
        _rdql = rdql;
        _spec.setRdqlQuery(rdql);
    }

    public String getName() {
        return _name;
    }

    /** Binds the next parameter to a URI. */
    public void uriParam(String uri) {
        _spec.addParameter(CUri.create(uri));
    }

    /** @return the query with its parameters, to run at the current version */
    public SubsetSpecification toSpecification() {
        return _spec;
    }

    @Override
    public String toString() {
        return _name + ": " + _rdql;
    }
}
