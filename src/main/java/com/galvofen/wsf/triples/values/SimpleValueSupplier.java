package com.galvofen.wsf.triples.values;

import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.IValueDao;

import org.apache.commons.logging.Log;

/**
 * Simplistic cache of value beans (terms and literals).
 */
public class SimpleValueSupplier {
	
	private static final Translations TLNS = TriplestoreApiGlobalization.getTranslations();
	private final Log logger = TriplestoreApiGlobalization.getLog( getClass() );
	
	private final ValueCache _cache;
    private IValueDao _valueDao;
	
    /**
     * Construct a new supplier, using a cache of some size.
     * 
     * @param items The number of items in the cache.
     */
	public SimpleValueSupplier(int items) {
		_cache = new ValueCache(items);
	}
	

    /**
	 * Load the value for the specified typed lexical value. Create as necessary.
     * 
     * @param tlv The typed lexical value for which to retrieve a bean.
     * @param profile The profile for the value type.
     * @return The loaded or newly saved object bean.
     */
    public ObjectBean valueFor(TypedLexicalValue tlv, ValueTypeProfile profile) {
        // Only this path fills the cache. It stores the bean under both its value and its id, so a
        // later id lookup for the same bean can hit.
        ObjectBean value = _cache.cachedFor(tlv, profile);
        if (null == value) {
                value = _valueDao.load(tlv, profile);
                if (value == null) {
                    // The save's return value is not used; the bean and its id come from the load
                    // that follows.
                    _valueDao.save(tlv, profile);
                }
                
                // reload to get the ID (new or existing)
                value = _valueDao.load(tlv, profile);
                _cache.putInCache(tlv, profile, value);
        }
        return value;
    }
	

    /**
	 * Load the value for the specified ID.
     * 
     * @param id The ID to lookup.
     * @param profile The value type profile for the ID and value.
     * @return The object bean, or null if none was found.
     */
    public ObjectBean valueFor(Integer id, ValueTypeProfile profile) {
        ObjectBean value = _cache.cachedFor(id, profile);
        if (null == value) {
            // Beans found here are not added to the cache, so repeated id lookups of an uncached
            // bean go to the DAO each time. Returns null when none exists.
            value = _valueDao.load(id, profile);
        }
        return value;
    }

	
    /**
	 * @param valueDao the _valueDao to set
	 * 
	 */
	public void setValueDao(IValueDao valueDao) {
		// Must be set before either valueFor is called.
		_valueDao = valueDao;
	}
	

	/** @return the _cache */
	public Object internalCache() {
	    return _cache;
	}
}
