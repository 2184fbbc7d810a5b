package com.galvofen.wsf.triples.beans;

import com.galvofen.support.rdf.RdfToJavaMapper;
import com.galvofen.wsf.support.types.TypedLexicalValue;

/**
 * A literal of any XSD datatype other than anyURI and string, a row of w_typed.
 */
public class TypedLiteralBean extends StringLiteralBeanBase {

    private String _datatype;

    public String getDatatype() {
        return _datatype;
    }

    public void setDatatype(String datatype) {
        _datatype = datatype;
    }

    @Override
    public Object toObject() {
        RdfToJavaMapper mapper = RdfToJavaMapper.getInstance();
        return mapper.convert(toTypedLexicalValue(), mapper.canonicalTargetType(_datatype));
    }

    @Override
    public TypedLexicalValue toTypedLexicalValue() {
        return TypedLexicalValue.create(getSmall(), _datatype);
    }
}
