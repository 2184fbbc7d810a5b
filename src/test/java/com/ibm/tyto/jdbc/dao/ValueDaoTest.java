package com.ibm.tyto.jdbc.dao;

import static org.junit.Assert.*;

import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.values.SimpleValueSupplier;
import com.ibm.tyto.spi.Bootstrap;
import com.ibm.tyto.spi.TestDatabases;
import com.ibm.tyto.spi.TxModel;

import org.junit.Test;

public class ValueDaoTest {

    private final Bootstrap _start = new Bootstrap(TestDatabases.derby(), TxModel.SPRING_IN_VM);
    private final ValueDao _dao = _start.getValueDao();

    private static ValueTypeProfile profile(TypedLexicalValue tlv) {
        return ProfileRegistry.profileFor(tlv.getType());
    }

    @Test
    public void savesUrisAndLoadsThemByValueIdAndUri() {
        TypedLexicalValue tlv = TypedLexicalValue.forUri(CUri.create("http://ex.org/a#b"));
        ObjectBean saved = _dao.save(tlv, profile(tlv));
        UriBean loaded = _dao.loadUri(CUri.create("http://ex.org/a#b"));
        assertEquals(saved.getId(), loaded.getId());
        assertEquals(saved.getId(), _dao.load(tlv, profile(tlv)).getId());
        assertEquals("http://ex.org/a#b", _dao.load(saved.getId(), profile(tlv)).toObject());
        // the namespace was registered on the way
        assertEquals("http://ex.org/a#", _start.getNamespaceDao().loadNamespace(loaded.getNamespace().getId()).getNamespace());
    }

    @Test
    public void keepsLiteralsApartByTypeAndLanguage() {
        TypedLexicalValue[] values = {
            TypedLexicalValue.forString("42"),
            TypedLexicalValue.createPlain("42", "en"),
            TypedLexicalValue.createPlain("42", "de"),
            TypedLexicalValue.create("42", "http://www.w3.org/2001/XMLSchema#int"),
        };
        for (TypedLexicalValue tlv : values) {
            ObjectBean bean = _dao.forceLoad(tlv, profile(tlv));
            assertEquals(bean.getId(), _dao.forceLoad(tlv, profile(tlv)).getId());
            Object expected = tlv.isPlain() ? tlv : tlv.getType() == TypedLexicalValue.XSD_STRING ? "42" : Integer.valueOf(42);
            assertEquals(expected, _dao.load(bean.getId(), profile(tlv)).toObject());
        }
        assertNull(_dao.load(TypedLexicalValue.createPlain("42", "fr"), profile(values[1])));
    }

    @Test
    public void refusesToSaveAStoredValueOrLoadAMissingId() {
        TypedLexicalValue tlv = TypedLexicalValue.forString("once");
        _dao.save(tlv, profile(tlv));
        try {
            _dao.save(tlv, profile(tlv));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("is already stored as"));
        }
        try {
            _dao.load(Integer.valueOf(99999), profile(tlv));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No object with id 99999 was found"));
        }
    }

    @Test
    public void supplierServesRepeatsFromItsCache() {
        SimpleValueSupplier supplier = new SimpleValueSupplier(10);
        supplier.setValueDao(_dao);
        TypedLexicalValue tlv = TypedLexicalValue.forString("cached");
        ObjectBean first = supplier.valueFor(tlv, profile(tlv));
        assertSame(first, supplier.valueFor(tlv, profile(tlv)));
        assertSame(first, supplier.valueFor(first.getId(), profile(tlv)));
        assertNotSame(first, _dao.load(tlv, profile(tlv)));
    }
}
