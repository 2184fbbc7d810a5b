/*
 * Finds and stores value beans in per-type tables chosen by a ValueTypeProfile, looking rows up
 * either by id or by a hashed form of the value and inserting them when asked. Every lookup goes
 * through doLoad, which adjusts the hash column name for some databases, maps the row with a
 * mapper built for the profile's persistent class, turns Oracle null strings back into empty ones
 * and registers the namespace of URI beans. The namespace DAO must be set before any URI value is
 * loaded or saved.
 */
package com.ibm.tyto.jdbc.dao;

import com.ibm.tyto.jdbc.g11n.TriplestoreJdbcGlobalization;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.wsf.support.spring.dbversion.DatabaseTypeEnum;
import com.galvofen.wsf.support.spring.dbversion.DbUtils;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.beans.ObjectBean;
import com.galvofen.wsf.triples.beans.StringLiteralBeanBase;
import com.galvofen.wsf.triples.beans.UriBean;
import com.galvofen.wsf.triples.beans.metadata.ProfileRegistry;
import com.galvofen.wsf.triples.beans.metadata.ValueTypeProfile;
import com.galvofen.wsf.triples.dao.INamespaceDao;
import com.galvofen.wsf.triples.dao.IValueDao;

import org.springframework.jdbc.core.RowMapper;

public final class ValueDao extends BaseDAO implements IValueDao
{

    private static final Translations TLNS = TriplestoreJdbcGlobalization.getTranslations();

    /**
     * Profile for the XML Schema anyURI type, used by loadUri to pick the table and hash column
     * for URI values.
     */
    private static final ValueTypeProfile URI_PROFILE = ProfileRegistry.profileFor("http://www.w3.org/2001/XMLSchema#anyURI");

    private INamespaceDao _namespaceDao;
    
    /**
     * Lookup by primary key, where a missing row is an error rather than a null result, unlike the
     * value-based load.
     */
    public ObjectBean load(Integer id, ValueTypeProfile profile)
    {
        ObjectBean o = doLoad(profile.getTableName(), "id", id, profile.getPersistentClass());
        if(o == null)
        {
            complain(id, profile.getPersistentClass());
        }
        return o;
    }

    /**
     * Builds a localized message from the id and class and throws it as an unchecked exception, so
     * this never returns normally.
     */
    private void complain(Object id, Class clazz)
    {
        MLMessage mlMsg = TLNS.getMLMessage("jdbc.dao.object-not-found-for-id-error");
        mlMsg.addArgument(id.toString());
        mlMsg.addArgument(clazz.toString());
        throw new RuntimeException(mlMsg.toString());
    }

    /**
     * The lexical value is turned into a Java value and then into the hashed key stored in the
     * profile's hash column; returns null when no row matches.
     */
    public ObjectBean load(TypedLexicalValue value, ValueTypeProfile profile)
    {
        Object javaValue = profile.asJavaValue(value);
        return doLoad(profile.getTableName(), profile.getHashFieldName(),
                profile.toHashed(javaValue), profile.getPersistentClass());
    }

    /**
     * Get-or-create: save repeats the same hash lookup and throws if a row is found at that point.
     */
    public ObjectBean forceLoad(TypedLexicalValue value, ValueTypeProfile profile)
    {
        ObjectBean loaded = load(value, profile);
        if(loaded == null)
        {
            loaded = save(value, profile);
        }
        return loaded;
    }

    /**
     * Insert only: throws when a row with the same hashed key already exists, so callers wanting
     * get-or-create use forceLoad.
     */
    public ObjectBean save(TypedLexicalValue value, ValueTypeProfile profile)
    {
        Object javaValue = profile.asJavaValue(value);
        ObjectBean o = doLoad(profile.getTableName(), profile.getHashFieldName(),
                profile.toHashed(javaValue), profile.getPersistentClass());
        if(null != o)
        {
            MLMessage mlMsg = TLNS.getMLMessage("jdbc.dao.save-found-preexising-object");
            mlMsg.addArgument(profile.toHashed(javaValue));
            mlMsg.addArgument(profile.getPersistentClass());
            throw new RuntimeException(mlMsg.toString());
        }
        o = profile.createBeanForJavaValue(javaValue);
        // The URI's namespace must be stored first so the inserted bean refers to a namespace that
        // has an id.
        specialRegisterNamespaceIfRequired(o);
        getPersistenceStore().insertObject(o);
        return o;
    }

    public UriBean loadUri(CUri uri)
    {
        // Returns null when the URI has not been stored; nothing is inserted.
        return (UriBean) load(TypedLexicalValue.forUri(uri), URI_PROFILE);
    }

    private ObjectBean doLoad(String table, String keyName, Object keyValue, Class javaClass)
    {
        String key;
        // Only the quoted HASH column name is rewritten; any other key, such as "id", is used as
        // given.
        if(keyName.equals("\"HASH\""))
            key = repair(keyName);
        else key = keyName;
        // Table and column names are concatenated into the SQL and only the key value is bound as
        // a parameter.
        String sql = "SELECT * FROM " + table + " WHERE " + key + " = ?";
        Object[] values = new Object[] { keyValue };
        ObjectBean persisted = (ObjectBean) loadOneOrNone(sql, values, getRowMapper(javaClass));
        // A null result is returned before the Oracle fix-up and namespace registration, which
        // only apply to found rows.
        if(null == persisted)
        {
            return null;
        }
        makeValueChecks(persisted);
        specialRegisterNamespaceIfRequired(persisted);
        return persisted;
    }
    
    /**
     * On MySQL, SQL Server 2005 and Informix the quoted upper-case name becomes the unquoted
     * "hash"; other databases keep the quoted form.
     */
    private String repair(String keyName)
    {
        assert(keyName.equals("\"HASH\""));
        DatabaseTypeEnum databaseType = DbUtils.detectDatabaseType(getJdbcTemplate());
        if(databaseType == DatabaseTypeEnum.MYSQL || 
                databaseType == DatabaseTypeEnum.MS_SQL_2005 ||
                databaseType == DatabaseTypeEnum.INFORMIX)
        {
            return "hash";
        }
        else return keyName;
    }

    /**
     * For URI beans whose namespace has a null id, registers that namespace by its URI string and
     * swaps the returned stored namespace bean into the bean; other beans are left unchanged.
     */
    private void specialRegisterNamespaceIfRequired(ObjectBean created)
    {
        if(created instanceof UriBean)
        {
            UriBean asUriBean = (UriBean) created;
            if(null == asUriBean.getNamespace().getId())
            {
                CUri curi = CUri.create(asUriBean.getNamespace().getNamespace());
                NamespaceBean persistedNamespace = _namespaceDao.registerNamespace(curi); 
                asUriBean.setNamespace(persistedNamespace);
            }
            
        }
    }

    public void setNamespaceDao(INamespaceDao namespaceDao)
    {
        _namespaceDao = namespaceDao;
    }

    private void makeValueChecks(ObjectBean bean)
    {
        DatabaseTypeEnum databaseType = DbUtils.detectDatabaseType(getJdbcTemplate());
        if(bean instanceof StringLiteralBeanBase  &&  databaseType.equals(DatabaseTypeEnum.ORACLE))
        {
            //we need to switch any null values in the string literal to the empty string
            //because oracle turns zero length strings into nulls in the DB
            replaceNullValues((StringLiteralBeanBase) bean);
        }
    }

    private void replaceNullValues(StringLiteralBeanBase bean)
    {
        if(null == bean.getSmall())
        {
            bean.setSmall("");
        }
    }

    protected RowMapper getRowMapper()
    {
        //this class shouldn't use this method
        assert (false);
        return null;
    }

    /**
     * Each call builds a mapper for the requested class, because one DAO serves every value table.
     */
    private RowMapper getRowMapper(Class clazz)
    {
        return super.constructRowMapper(clazz);
    }
}
