/*
 * Holds a stored URI's text and the namespace row it falls in, giving the text back both as a
 * String and as an anyURI literal.
 */
package com.galvofen.wsf.triples.beans;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * A row of w_uri.
 */
public class UriBean extends ObjectBean {

    private String _uri;
    private NamespaceBean _namespace;

    public String getUri() {
        return _uri;
    }

    public void setUri(String uri) {
        _uri = uri;
    }

    public NamespaceBean getNamespace() {
        return _namespace;
    }

    public void setNamespace(NamespaceBean namespace) {
        _namespace = namespace;
    }

    public Integer getNamespaceId() {
        return (null == _namespace) ? null : _namespace.getId();
    }

    /**
     * A null id clears the namespace; any other id gives a bean that carries only that id, without
     * its text.
     */
    public void setNamespaceId(Integer id) {
        _namespace = NamespaceBean.withId(id);
    }

    @Override
    public Object toObject() {
        // The Java value of a URI is its plain String, the same form the URI profile's asJavaValue
        // gives.
        return _uri;
    }

    @Override
    public TypedLexicalValue toTypedLexicalValue() {
        return TypedLexicalValue.forUri(CUri.create(_uri));
    }
}
