package com.galvofen.framework.model.changes;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;

/**
 * One change of a property value of a subject.
 */
public abstract class ChangeOperation {

    private CUri _subject;
    private CUri _property;
    private TypedLexicalValue _value;

    public CUri getSubjectCUri() {
        return _subject;
    }

    public void setSubject(CUri subject) {
        _subject = subject;
    }

    public CUri getPropertyCUri() {
        return _property;
    }

    public void setProperty(CUri property) {
        _property = property;
    }

    /** @return the value added, removed or set; may be null */
    public TypedLexicalValue getValue() {
        return _value;
    }

    public void setValue(TypedLexicalValue value) {
        _value = value;
    }

    /** Calls the visitor's method for this kind of operation. */
    public abstract void accept(ChangeVisitor visitor);

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + _subject + " " + _property + " " + _value + ")";
    }
}
