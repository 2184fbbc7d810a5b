package com.galvofen.wsf.triples.beans;

/**
 * A row of w_namespace.
 */
public class NamespaceBean extends BaseBean {

    private String _namespace;

    public String getNamespace() {
        return _namespace;
    }

    public void setNamespace(String namespace) {
        _namespace = namespace;
    }

    /** A namespace known only by its id, as a foreign key column gives it. */
    static NamespaceBean withId(Integer id) {
        if (null == id) {
            return null;
        }
        NamespaceBean bean = new NamespaceBean();
        bean.setId(id);
        return bean;
    }
}
