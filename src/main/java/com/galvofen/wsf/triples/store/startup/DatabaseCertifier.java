package com.galvofen.wsf.triples.store.startup;

import com.ibm.tyto.jdbc.g11n.TriplestoreJdbcGlobalization;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.ibm.ws.fabric.triples.g11n.TriplestoreApiGlobalization;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.IValueDao;

import org.apache.commons.logging.Log;
import org.springframework.transaction.CannotCreateTransactionException;

/**
 * Helper to certify database properties at startup.
 */
public final class DatabaseCertifier {
	
	private static final String RESOURCE_NAME = "unicode-snippet.txt";
	private static final String RESOURCE_ENCODING = "UTF-8";
	public static final String TRANSACTION_NOT_SUPPORTED = "Transactions not supported";
	
	private static final Translations TLNS = TriplestoreJdbcGlobalization.getTranslations();
	private final Log logger = TriplestoreApiGlobalization.getLog( getClass() );

	private IValueDao _valueDao;
	
	/**
	 * Certify the database as best we can.
	 */
	public void certify() {
		// Only the case check throws; a Unicode mismatch is merely logged, so only a
		// case-insensitive database stops certify().
		ensureDatabaseSpeaksUnicode();
		ensureDatabaseIsCaseSensitive();
	}
	
	/**
	 * Maybe we speak Unicode. Then again, maybe we don't. Check that at
	 * least stored lexical values, when reloaded, are exactly the same.
	 */
	private void ensureDatabaseSpeaksUnicode() {
		String unicodeSnippet = Utils.loadResourceAsString(RESOURCE_NAME, RESOURCE_ENCODING, getClass());
		
		TypedLexicalValue asValue = Utils.tlv(unicodeSnippet);
		ValueTypeProfile profile = ProfileRegistry.profileFor(asValue.getType());
		
		ObjectBean reloaded = null;
		try {
			reloaded = forceReload(asValue, profile);
		} catch (CannotCreateTransactionException ccte) {
			// Only a message containing TRANSACTION_NOT_SUPPORTED is logged as fatal. Every
			// CannotCreateTransactionException is thrown on, since nothing was reloaded.
			if (ccte.getMessage().contains(TRANSACTION_NOT_SUPPORTED)) {
				// Issue MLMessage: jdbc.database.no-log
				MLMessage msg = TLNS.getMLMessage("jdbc.database.no-log");
				logger.fatal(msg, ccte);
			} 
			throw ccte;
		}
		assert reloaded != null;
		
		if (!unicodeSnippet.equals(reloaded.toObject())) {
			// Issue MLMessage: jdbc.database.not-unicode
			MLMessage msg = TLNS.getMLMessage("jdbc.database.not-unicode");
			logger.info(msg);
		}
	}

	private ObjectBean forceReload(TypedLexicalValue value, ValueTypeProfile profile) {
		// Saves the value, then loads it again by the persisted id, so callers compare against
		// what the database returns for that id.
		ObjectBean persisted = _valueDao.forceLoad(value, profile);
		return _valueDao.load(persisted.getId(), profile);
	}
	

	/**
	 * Check that database is configured as case sensitive.
	 */
	private void ensureDatabaseIsCaseSensitive() {
		// Since URIs are case sensitive, we expect the database to be case
		// sensitive as well. Therefore, an exact comparison 
		// of the expected string in code with the value reloaded from the 
		// database should succeed. 
		String camelCaseString = "http://ThisStringIsInCamelCase";
		TypedLexicalValue camelCaseTLV = TypedLexicalValue.forUri(CUri.create(camelCaseString));
		ValueTypeProfile profile = ProfileRegistry.profileFor(camelCaseTLV.getType());
		ObjectBean reloaded = forceReload(camelCaseTLV, profile);
		
		// The null test must stay first: the later tests call toObject() and depend on
		// short-circuit evaluation.
		if ((reloaded == null) || // reload of camel case string failed
			(!reloaded.toObject().equals(camelCaseString)) || // string match failed
			(reloaded.toObject().equals(camelCaseString.toLowerCase())) || // not case sensitive
			(reloaded.toObject().equals(camelCaseString.toUpperCase()))) { // not case sensitive
			logger.error(TLNS.getMLMessage("jdbc.database.not-case-sensistive"));
			throw new RuntimeException();
		}
	}

	/**
	 * Must be set before certify() runs, since forceReload dereferences it.
	 */
	public void setValueDao(IValueDao valueDao) {
		_valueDao = valueDao;
	}
	
}
