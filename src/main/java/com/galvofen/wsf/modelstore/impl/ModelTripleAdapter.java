package com.galvofen.wsf.modelstore.impl;

import com.ibm.tyto.query.model.TripleQuery;
import com.ibm.tyto.query.result.TripleResultSet;
import com.ibm.ws.fabric.g11n.ModelStoreGlobalization;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.fabric.triples.Arc;
import com.galvofen.fabric.triples.Statement;
import com.galvofen.fabric.triples.VersionMismatchException;
import com.galvofen.framework.i18n.Messages;
import com.galvofen.framework.model.ModelException;
import com.galvofen.framework.model.PredicateConstants;
import com.galvofen.framework.model.changes.AddChange;
import com.galvofen.framework.model.changes.ChangeOperation;
import com.galvofen.framework.model.changes.ChangeVisitor;
import com.galvofen.framework.model.changes.ModelChanges;
import com.galvofen.framework.model.changes.ModifyChange;
import com.galvofen.framework.model.changes.RemoveChange;
import com.galvofen.framework.model.changes.SortByOperationType;
import com.galvofen.framework.model.metadata.MetadataRegistry;
import com.galvofen.framework.model.metadata.PropertyInfo;
import com.galvofen.framework.model.spi.VersioningContext;
import com.galvofen.framework.support.trackingmap.MultiValueMap;
import com.galvofen.framework.support.trackingmap.TrackingMap;
import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.SubsetSpecification;
import com.galvofen.framework.triples.TripleStore;
import com.galvofen.framework.triples.VersionInfo;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.support.rdf.RdfToJavaMapper;
import com.galvofen.wsf.modelstore.ApplyModelChangesFailure;
import com.galvofen.wsf.modelstore.assertions.ModelCondition;
import com.galvofen.wsf.modelstore.assertions.ModelConditionTransformSystem;
import com.galvofen.wsf.modelstore.changes.ApplyChangesContext;
import com.galvofen.wsf.modelstore.changes.ApplyChangesReport;
import com.galvofen.wsf.modelstore.search.expert.ModelExpertHost;
import com.galvofen.wsf.storage.changes.ObjectChanges;
import com.galvofen.wsf.support.collections.Groupings;
import com.galvofen.wsf.support.types.TypedLexicalValue;
import com.galvofen.wsf.support.types.javafamily.JavaTypeFamily;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.support.uri.URIs;
import com.galvofen.wsf.triples.assertions.FailedTripleAssertionContext;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.galvofen.wsf.triples.changes.FailedTripleAssertionCauseWithContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Transformer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Supports queries and change persistence for the model, translating
 * between model-level objects and changes and the Arcs held in the
 * underlying triple store.
 */
public abstract class ModelTripleAdapter implements MetadataRegistryLookup, ModelExpertHost, SubjectPropertiesLookup {
    private static final Translations TLNS = ModelStoreGlobalization.getTranslations();

    protected static final Log GENERAL_LOG =
        ModelStoreGlobalization.getLog(ModelTripleAdapter.class);

    protected static final Log PERSIST_LOG =
        LogFactory.getLog("wsf.model.persists");

    /*
     * A magic upper bound version value, used to stand for "valid at every
     * version".
     */
    protected static final Long FOR_EVER = new Long(2000000000);

    private static final Transformer TO_SUBJECT_PREDICATE_TUPLE =
        new ToSubjectPredicateTransform();

    private static final RdfToJavaMapper RDF_TO_JAVA = RdfToJavaMapper.getInstance();

    private TripleStore _tripleStore;

    private ModelConditionTransformSystem _modelConditions;

    public abstract MetadataRegistry getMetadataRegistry(long version);

    protected abstract void flushMetadataRegistry(long version);

    /**
     * Finds and returns all instances of the class specified that match
     * the query specified.
     * 
     * @param <T> The class type to be returned.
     * @param type What class type to be returned.
     * @param queryName A name to use in the details for an exception message,
     * if the query fails and the spec has no RDQL query.
     * @param spec The query to run.
     * @return The find results as a list.
     * @throws ModelException A model exception, if the query failed.
     */
    public <T> List<? extends T> find(
        Class<T> type,
        String queryName,
        SubsetSpecification spec) {
        try {
            return findInternal(type, spec);
        } catch (ModelException mx) {
            // A ModelException is rethrown unchanged so it is not wrapped twice. Every other
            // exception is logged and wrapped with the type name and either the RDQL text or
            // queryName.
            throw mx;
        } catch (Exception e) {
            MLMessage msg = TLNS.getMLMessage("modelstore.impl.query-error");
            GENERAL_LOG.warn(msg, e);
            // report the query text if available
            final String details = spec.getRdqlQuery() != null ? spec.getRdqlQuery() : queryName;
            throw ModelException.message(
                "AbstractModelFactory.FIND_FAILURE",
                e,
                new Object [] { type.getName(), details }
            );
        }
    }

    public TripleResultSet findAll(SubsetSpecification spec) {
        List<TypedLexicalValue[]> results = getTripleStore().resultsForQuery(spec);
        // Rows become Lists because arrays compare by identity. The set then drops rows with equal
        // values and keeps first-seen order.
        Set<List<TypedLexicalValue>> resultSet = new LinkedHashSet<List<TypedLexicalValue>>();
        
        for (int i = 0; i < results.size(); i++) {
            TypedLexicalValue[] row = results.get(i);
            
            List<TypedLexicalValue> rowList = new ArrayList<TypedLexicalValue>(row.length);
            for (int j = 0; j < row.length; j++) {
                rowList.add(row[j]);
            }
            
            resultSet.add(rowList);
        }
        
        return new TripleResultSet(resultSet);
    }
    
    
    private <T> List<? extends T> findInternal(Class<T> type, SubsetSpecification spec) {
        if (type == TypedLexicalValue.class) {
            return (List<? extends T>)findInternalTypedLexicals(spec);
        }
        return findInternalJavas(type, spec);
    }

	/**
	 * Converts the results to a list of Java objects, keeping the first column of
	 * each row. Strings are converted when a CUri or URI is requested; values of
	 * any other unwanted type are dropped.
	 * 
     * @param <T> The class type to be returned.
     * @param type What class type to be returned.
     * @param spec The query to run.
     * @return The find results as a list.
	 */
	private <T> List<? extends T> findInternalJavas(Class<T> type, SubsetSpecification spec) {
		List result = getTripleStore().allStatementsForQuery(spec);
		ListIterator i = result.listIterator();
		while (i.hasNext()) {
		    // The store's Object[] rows are replaced in place by their first column. Other columns
		    // are discarded.
		    Object object = ((Object[])i.next())[0];
		    // A null first column is kept as a null element, not removed.
		    if (object != null && !type.isInstance(object)) {
		        // A String is converted only when exactly CUri or URI was requested. Any other
		        // type mismatch is logged and the row is removed.
		        if (object instanceof String) {
		            if (CUri.class.equals(type)) {
		                i.set(CUri.create(object.toString()));
		                continue;
		            }
		            if (URI.class.equals(type)) {
		                i.set(URIs.create(object.toString()));
		                continue;
		            }
		        }
		        MLMessage mlMsg = TLNS.getMLMessage("modelstore.impl.discard-type-value");
		        mlMsg.addArgument(object.getClass().getName());
		        GENERAL_LOG.warn(mlMsg);
		            // skip this one, it's got a type that the client doesn't want
		        i.remove();
		        continue;
		    } else {
		        i.set(object);
		    }
		}
		return result;
	}

	/**
	 * Converts the results to a list of TypedLexicalValues, keeping the first
	 * column of each row.
	 * 
     * @param spec The query to run.
     * @return The find results as a list.
	 */
	private List<TypedLexicalValue> findInternalTypedLexicals(SubsetSpecification spec) {
		List result = getTripleStore().resultsForQuery(spec);
		ListIterator i = result.listIterator();
		while (i.hasNext()) {
		    // Replaces each TypedLexicalValue[] row with its first column, in place.
		    TypedLexicalValue singleValue = ((TypedLexicalValue[])i.next())[0];
            i.set(singleValue);
		}
        return result;
    }

    public Date getCreatedDateForSubject(long version, CUri subjectUri) {
        Long createdVersionForSubject = getCreatedVersionForSubject(version, subjectUri);
        // Null when the subject has no type-of statement live at the version. The commit time is
        // then never looked up.
        if (null != createdVersionForSubject) {
            VersionInfo versionInfo = getTripleStore().getVersionInfo(createdVersionForSubject.longValue());
            return versionInfo.getCommitTime();
        }
        return null;
    }

    public Date getModifiedDateForSubject(long version, URI subjectUri) {
        Long modifiedVersionForSubject = getModifiedVersionForSubject(
            version, CUri.create(subjectUri));
        if (null != modifiedVersionForSubject) {
            VersionInfo versionInfo = getTripleStore().getVersionInfo(modifiedVersionForSubject.longValue());
            return versionInfo.getCommitTime();
        }
        return null;
    }

    /**
     * Helper for getting instance created version.
     */
    private Long getCreatedVersionForSubject(long version, CUri subjectUri) {
        List beans = getTripleStore().allStatementsForSubjectIncludingRemoved(subjectUri);
        for(Iterator i=beans.iterator(); i.hasNext(); ) {
            Statement bean = (Statement)i.next();
            long versionFrom = bean.getVersionFrom().getVersionNumber();
            long versionTo = bean.getVersionTo().getVersionNumber();
            if (GENERAL_LOG.isDebugEnabled()) {
                GENERAL_LOG.debug("Examining statement " + bean + "; " + "version=[" + versionFrom + "," + versionTo + "]");
            }
            CUri predicateCUri = bean.asArc().getPredicate();
            // Statement validity is half-open, [versionFrom, versionTo). The first live type-of
            // statement in list order wins, and a subject with no live type-of statement gives
            // null.
            if(PredicateConstants.TYPE_OF_CURI.equals(predicateCUri)
                && versionFrom <= version && versionTo > version)
            {
                return new Long(versionFrom);
            }
        }
        return null;
    }

    /**
     * Helper for getting instance modified version.
     */
    private Long getModifiedVersionForSubject(long version, CUri subjectUri) {
        List beans = getTripleStore().allStatementsForSubjectIncludingRemoved(subjectUri);

        long modified = 0;
        boolean existsAtVersion = false;
        for(Iterator i=beans.iterator(); i.hasNext(); ) {
            Statement bean = (Statement)i.next();
            long versionFrom = bean.getVersionFrom().getVersionNumber();
            long versionTo = bean.getVersionTo().getVersionNumber();

            CUri predicateCUri = bean.asArc().getPredicate();
            if(PredicateConstants.TYPE_OF_CURI.equals(predicateCUri)
                && versionFrom <= version && version < versionTo )
            {
                existsAtVersion = true;
            }
            // modified is the highest version boundary at or below the requested version, whether
            // a statement began or ended there. Example: statements [3, open) and [5, 8), read at
            // version 10, give 8; read at version 7, they give 5, because the end at 8 is above 7.
            // The Math.min calls never change the value, since each candidate is already at or
            // below version.
            if(versionFrom <= version)
                modified = Math.max(modified, Math.min(version, versionFrom));
            if(versionTo <= version)
                modified = Math.max(modified, Math.min(version, versionTo));
        }
        // The result is null unless a type-of statement is live at the requested version, whatever
        // other statements changed.
        return !existsAtVersion ? null : new Long(modified);
    }

    /**
     * Returns a Map object holding all of the properties of an
     * object, converted to Java values. A predicate with several
     * values becomes a multi-valued entry.
     *
     * @param version The version to read at.
     * @param subject The object to search for.
     */
    public TrackingMap<URI, Object> loadProperties(long version, URI subject) {
        try {
            CUri subjCUri = CUri.create(subject);
            List<Statement> statements = getTripleStore().allStatementsForSubject(version, subjCUri);
            TrackingMap<URI, Object> props = new TrackingMap<URI, Object>();
            for (Statement stmt : statements) {
                Arc asArc = stmt.asArc();
                URI predicate = asArc.getPredicate().asUri();
                TypedLexicalValue objectAsTlv = asArc.getObject();
                Object targetType = RDF_TO_JAVA.canonicalTargetType(objectAsTlv.getType());
                Object object = RDF_TO_JAVA.convert(objectAsTlv, targetType);
                // The first value is stored as a single value. A second value for the same
                // predicate turns the entry into a multi-value entry before adding.
                if (props.containsKey(predicate)) {
                    props.convertToMultiValue(predicate);
                    props.add(predicate, object);
                } else {
                    props.put(predicate, object);
                }
            }
            return props;
        } catch (RuntimeException rx) {
            // The error is logged together with the triple store and then rethrown unchanged.
            MLMessage mlMsg = TLNS.getMLMessage("modelstore.impl.usage-error");
            mlMsg.addArgument(getTripleStore());
            GENERAL_LOG.error(mlMsg, rx);
            throw rx;
        }
        
    }

    public Map<CUri, Map<CUri, Set<Object>>> loadProperties(long version, 
        Collection<CUri> subjects, Collection<CUri> predicates)
    {
        try {
            final TripleStore ts = getTripleStore();
            final List<Statement> statements = ts.filteredStatementsForSubjects(
                version, subjects, predicates);
            final Map<CUri, Map<CUri, Set<Object>>> props = new HashMap<CUri, Map<CUri, Set<Object>>>();
            
            for (Statement stmt : statements) {
                final Arc asArc = stmt.asArc();
                final CUri subject = asArc.getSubject();
                final CUri predicate = asArc.getPredicate();
                final TypedLexicalValue objectAsTlv = asArc.getObject();
                final Object targetType = RDF_TO_JAVA.canonicalTargetType(objectAsTlv.getType());
                final Object object = RDF_TO_JAVA.convert(objectAsTlv, targetType);
                
                // A subject with no matching statements gets no entry at all, so callers must
                // handle a missing key rather than an empty map.
                Map<CUri, Set<Object>> propValueMap = props.get(subject);
                if (null == propValueMap) {
                    propValueMap = new HashMap<CUri, Set<Object>>();
                    props.put(subject, propValueMap);
                }
                
                Set<Object> valueMap = propValueMap.get(predicate);
                if (null == valueMap) {
                    valueMap = new HashSet<Object>();
                    propValueMap.put(predicate, valueMap);
                }
                
                // Values sit in a HashSet, so equal converted values collapse into one and their
                // order is lost.
                valueMap.add(object);
            }
            return props;
        } catch (RuntimeException rx) {
            MLMessage mlMsg = TLNS.getMLMessage("modelstore.impl.usage-error");
            mlMsg.addArgument(getTripleStore());
            GENERAL_LOG.error(mlMsg, rx);
            throw rx;
        }
        
    }
    

    public Map<CUri, Set<TypedLexicalValue>> loadRawProperties(long version, CUri id) {
        Map<CUri, Set<TypedLexicalValue>> rawProperties =
            new HashMap<CUri, Set<TypedLexicalValue>>();
        List<Statement> statements =
            getTripleStore().allStatementsForSubject(version, id);
        for (Statement stmt : statements) {
            Arc asArc = stmt.asArc();
            Set<TypedLexicalValue> values = rawProperties.get(asArc.getPredicate());
            if (null == values) {
                values = new HashSet<TypedLexicalValue>();
                rawProperties.put(asArc.getPredicate(), values);
            }
            
            // Values are kept as stored, with no Java conversion, unlike loadProperties.
            values.add(asArc.getObject());
        }
        return rawProperties;
    }

    public String determineInstanceType(long version, String instUri) throws ModelException {
        MultiValueMap properties = getAllProperties(version, URIs.create(instUri));
        // When several type values exist, getAny returns one of them.
        Object type = properties.getAny(PredicateConstants.TYPE_OF);
        return (String) JavaTypeFamily.INSTANCE.coerce(type, String.class);
    }
    
    
    /**
     * Runs a prerequisite query, typically used by clients to read information
     * before constructing change operations.
     * 
     * @param <T> what type to receive in java
     * @param resultType what type to receive in java
     * @param query the query to run as prerequisite
     * @return the java result
     */
    public <T> List<? extends T> runPrerequisiteQuery(
        Class<T> resultType, TripleQuery query)
    {
        final SubsetSpecification spec = new SubsetSpecification();
        spec.setTripleQuery(query);
        return findInternal(resultType, spec);
    }
    
    
    public MultiValueMap<URI, Object> getAllProperties(long version, URI subject) {
        return loadProperties(version, subject);
    }

    public List getVersionInfo(long fromVersion, long toVersion) {
        return getTripleStore().getVersionInfo(fromVersion, toVersion, false);
    }

    public VersionInfo findVersionForSubmission(String submissionId)
        throws IllegalArgumentException
    {
        return getTripleStore().findVersionForSubmission(submissionId);
    }

    public VersionInfo findVersionForChangeList(String changeListId)
        throws IllegalArgumentException
    {
        return getTripleStore().findVersionForChangeList(changeListId);
    }

    public void revertToVersion(long version) {
        // The store is reverted first, then the metadata cached for that version is flushed.
        getTripleStore().revertToVersion(version);
        flushMetadataRegistry(version);
    }

    /** Applies the object changes at the given version and returns the resulting version. */
    long applyObjectChanges(ObjectChanges changes, long atVersion) throws ApplyModelChangesFailure {
        // The object change script is turned into triple changes before the store is called.
        TripleChanges tChanges = ToTripleChanges.toTripleChanges(changes.getChangeScript());
        if (GENERAL_LOG.isDebugEnabled()) {
            GENERAL_LOG.debug("applyObjectChanges() will apply script " + tChanges.getChangeScript());
        }
        try {
        	VersionInfo result = getTripleStore().applyChanges(tChanges, atVersion);
            return result.getVersionNumber();
        } catch (VersionMismatchException e) {
            // A version clash is reported as an ApplyModelChangesFailure instead of being
            // rethrown.
            throw toApplyModelChangesFailure(e);
        }
    }

    private ApplyModelChangesFailure toApplyModelChangesFailure(VersionMismatchException e) {
        // The report is built for the store's current version at the time of failure, which may be
        // later than the version the changes aimed at.
        long currentVersion = getTripleStore().getCurrentVersion();
        ApplyChangesReport report = ApplyChangesReport.createForVersion(currentVersion);
        report.setFailure(true);
        report.addFailedAssertionCause(e, new ApplyChangesContext());
        return new ApplyModelChangesFailure(report);
    }

    public long applyChanges(ModelChanges changes)
            throws ApplyModelChangesFailure, IllegalArgumentException {
        // Validation comes before conversion, so invalid changes throw before anything reaches the
        // triple store.
        changes.ensureValid();
        TripleChanges tc = toTripleChanges(changes);
        try {
            if (GENERAL_LOG.isDebugEnabled()) {
                GENERAL_LOG.debug("Sending asserts = " + tc.getInserts());
                GENERAL_LOG.debug("Sending retracts = " + tc.getDeletes());
            }
            return getTripleStore().applyChanges(tc);
        } catch (ApplyChangesFailure failure) {
            throw toApplyModelChangesFailure(failure);
        }
    }
    
    
    /**
     * Applies the given changes, passing the expected version to the triple store.
     * 
     * @param changes the changes to apply
     * @param atVersion the version the changes are expected to be applied at
     * @return the new version
     * @throws ApplyModelChangesFailure if applying the changes failed
     * @throws IllegalArgumentException if the changes are not valid
     * @throws VersionMismatchException if the version does not match
     */
    public long applyChanges(ModelChanges changes, long atVersion)
        throws ApplyModelChangesFailure, IllegalArgumentException, VersionMismatchException
    {
        // Same order as applyChanges above: validate, convert, then apply at the given version.
        changes.ensureValid();
        TripleChanges tc = toTripleChanges(changes);
        try {
            if (GENERAL_LOG.isDebugEnabled()) {
                GENERAL_LOG.debug("Sending asserts = " + tc.getInserts());
                GENERAL_LOG.debug("Sending retracts = " + tc.getDeletes());
            }
            return getTripleStore().applyChanges(tc, atVersion).getVersionNumber();
        } catch (ApplyChangesFailure failure) {
            throw toApplyModelChangesFailure(failure);
        }
    }
    private ApplyModelChangesFailure toApplyModelChangesFailure(ApplyChangesFailure failure) {
        ApplyTripleChangesReport tripleReport = failure.getApplyTripleChangesReport();
        return new ApplyModelChangesFailure(toApplyChangesReport(tripleReport));
    }

    public ApplyChangesReport testChanges(ModelChanges changes) {
        changes.ensureValid();
        // Runs the same validation and conversion as applyChanges and returns the store's test
        // report in model terms.
        TripleChanges tc = toTripleChanges(changes);
        return toApplyChangesReport(getTripleStore().testChanges(tc));
    }

    private TripleChanges toTripleChanges(ModelChanges changes) {
        final long version = changes.getBasisVersion();
        final TripleChanges tc = new TripleChanges(changes);
        // one versioning context is shared by all change operations
        final VersioningContext context = new VersioningContext(getTripleStore(), tc);

        ChangeVisitor visitor = new ApplyChangesVisitor(this, version, context);
        changes.visit(visitor);
        // Conditions are converted after the operations have been visited into tc.
        transformAndCopyConditions(changes, tc);
        return tc;
    }

    private ApplyChangesReport toApplyChangesReport(ApplyTripleChangesReport sourceReport) {
        ApplyChangesReport targetReport = new ApplyChangesReport(sourceReport.getAtVersion());
        targetReport.setFailure(sourceReport.isFailure());
        for (Iterator i = sourceReport.getFailedAssertionCauses().iterator(); i.hasNext();) {
            FailedTripleAssertionCauseWithContext sourceCause =
                (FailedTripleAssertionCauseWithContext) i.next();
            // Every failure cause from the store is cast to ModelCondition. This holds because the
            // only conditions sent are the ones built by asTripleConditions.
            ModelCondition condition = (ModelCondition)sourceCause.getCause();
            // Causes not flagged for the report are dropped, but the failure flag is copied
            // regardless, so a failed report can list no causes.
            if (condition.isIncludeInReport()) {
                targetReport.addFailedAssertionCause(condition.getCause(), toTargetContext(sourceCause));
            }
        }
        return targetReport;
    }

    private ApplyChangesContext toTargetContext(FailedTripleAssertionCauseWithContext sourceCause) {
        FailedTripleAssertionContext sourceContext = sourceCause.getContext();
        ApplyChangesContext targetContext = new ApplyChangesContext();
        targetContext.setInvolvedObject(sourceContext.getInvolvedSubject());
        targetContext.setInvolvedProperty(sourceContext.getInvolvedProperty());
        targetContext.setInvolvedVersionFrom(sourceContext.getInvolvedVersionFrom());
        targetContext.setInvolvedVersionTo(sourceContext.getInvolvedVersionTo());
        targetContext.setLastUser(sourceContext.getLastUser());
        return targetContext;
    }

    private void transformAndCopyConditions(ModelChanges changes, TripleChanges tc) {
        tc.addPreConditions(asTripleConditions(changes.getPreConditions()));
        tc.addPostConditions(asTripleConditions(changes.getPostConditions()));
    }

    private List<TripleCondition> asTripleConditions(List<ModelCondition> l) {
        List<TripleCondition> out = new LinkedList<TripleCondition>();
        for (ModelCondition condition : l) {
            // One model condition may expand into several triple conditions. Order is preserved,
            // and _modelConditions must be set before any changes are applied or tested.
            out.addAll(_modelConditions.convertToTripleConditions(condition));
        }
        return out;
    }

    public ModelChanges listChanges(long baseVersion, long targetVersion)
        throws IndexOutOfBoundsException
    {
        TripleChanges tc = getTripleStore().listChanges(baseVersion, targetVersion);

        // Functional-ness is judged with the metadata of targetVersion, not baseVersion.
        List operations =
            toOperations(
                asSet(tc.getDeletes()),
                asSet(tc.getInserts()), 
                getMetadataRegistry(targetVersion));

        ModelChanges mc = new ModelChanges();
        mc.copyInfo(tc);
        mc.setBasisVersion(baseVersion);
        mc.setEndVersion(tc.getEndVersion());

        for (Iterator i = operations.iterator(); i.hasNext();) {
            mc.addOperation((ChangeOperation)i.next());
        }
        return mc;
    }

    /**
     * Translates a version, which may have the special value -1 to indicate "the
     * latest version", into a concrete version from the triple store.
     * 
     * @param symbolicVersion a potentially "magic" version number (like -1)
     * @return a definite, concrete version number
     */
    protected long concreteVersion(long symbolicVersion) {
        long retval = symbolicVersion;
        // Only -1 is symbolic. Other values, negatives included, pass through unchanged.
        if (symbolicVersion == -1) {
            retval = getTripleStore().getCurrentVersion();
        }
        return retval;
    }

    private <T> Set<T> asSet(Collection<T> collection) {
        // A Set is returned as the same object without copying. Any other collection is copied,
        // which drops duplicates.
        if (collection instanceof Set) {
            return (Set<T>)collection;
        }
        return new HashSet<T>(collection);
    }

    /**
     * Creates change operations from the deleted and inserted Arcs, grouped by
     * subject and predicate. For functional properties an add/remove pair is
     * collapsed into a single modify.
     * 
     * @param deleteSet A Set of Arcs representing deleted values.
     * @param insertSet A Set of Arcs representing inserted values.
     * @param metadata The metadata used to look up property information.
     */
    private List<ChangeOperation> toOperations(
        Set<Arc> deleteSet,
        Set<Arc> insertSet,
        MetadataRegistry metadata
        ) {

        // First copy all the statements into a single list.
        List<Arc> allStatements =
            new ArrayList<Arc>(deleteSet.size() + insertSet.size());
        allStatements.addAll(deleteSet);
        allStatements.addAll(insertSet);
        List<ChangeOperation> allOperations = new ArrayList<ChangeOperation>(allStatements.size());

        // Group the statements by their (subject, predicate) pair, so that adds and
        // removes can be turned into a modify when the predicate is functional.
        Map<SubjectPredicate, List<Arc>> grouped = Groupings.groupByKey(allStatements, TO_SUBJECT_PREDICATE_TUPLE);
        for (Map.Entry<SubjectPredicate, List<Arc>> entry : grouped.entrySet()) {
            SubjectPredicate sp = entry.getKey();
            List<Arc> statements = entry.getValue();
            // The registry must return property info for every changed predicate, because it is
            // dereferenced without a null check.
            PropertyInfo pi = metadata.getPropertyInfo(sp.getPredicate());
            List<ChangeOperation> operations;
            if (pi.isFunctional()) {
                operations = toOperationsFunctional(insertSet, statements);
            } else {
                operations = toOperationsNonFunctional(insertSet, statements);
            }
            allOperations.addAll(operations);
        }
        
        return allOperations;
    }
    
    private List<ChangeOperation> toOperationsFunctional(Set insertSet, List statements) {
        // An empty group is returned as is. The cast is harmless because the list holds no
        // elements.
        if (statements.isEmpty()) {
            return statements;
        }
        
        // Converts the arcs in place, so the list returned is the same list object as statements.
        final List<ChangeOperation> operations = toOperationsNonFunctional(insertSet, statements);
        // Collapse rule: when there is no plain value and, after sorting, the first operation is
        // an AddChange and the second is a RemoveChange, the pair becomes one ModifyChange
        // carrying the removed value as old value and the added value as new value. Any operations
        // past the first two are left as they are.
        if (operations.size() > 1) {
            // if there's an AddChange followed by a RemoveChange and no plain values, then we
            // convert the add/remove pair into a single ModifyChange. We sort by operation type to
            // make this easier
            Collections.sort(operations, SortByOperationType.INSTANCE);
            
            if (!containsPlains(operations)) {
                // If the sorted list starts with a RemoveChange, no modify is built and the
                // operations go out unchanged.
                if (operations.get(0) instanceof AddChange) {
                    // Two adds for one subject and functional predicate cannot become a single
                    // modify, so this throws IllegalStateException.
                    if (operations.get(1) instanceof AddChange) {
                        MLMessage mlMsg = TLNS.getMLMessage("modelstore.impl.duplicate-adds-for-functional-property-eror");
                        mlMsg.addArgument(operations);
                        throw new IllegalStateException(mlMsg.toString());
                    }
                    final AddChange add = (AddChange)operations.get(0);
                    final RemoveChange remove = (RemoveChange)operations.get(1);
                    // Index 0 is dropped first, so the RemoveChange moves to index 0, and set(0)
                    // then replaces it with the collapsed modify.
                    operations.remove(0);
                    final ModifyChange collapsed = new ModifyChange();
                    collapsed.setSubject(add.getSubjectCUri());
                    collapsed.setProperty(add.getPropertyCUri());
                    collapsed.setOldValue(remove.getValue());
                    collapsed.setValue(add.getValue());
                    operations.set(0, collapsed);
                }
            }
            
        }
        return operations;
    }
    
    private boolean containsPlains(List operations) {
        boolean containsPlains = false;
        for (Iterator i = operations.iterator(); i.hasNext(); ) {
            ChangeOperation op = (ChangeOperation)i.next();
            TypedLexicalValue value = op.getValue();
            // A null value counts as not plain. One plain value anywhere in the group blocks the
            // collapse.
            containsPlains = containsPlains || value != null && value.isPlain();
        }
        return containsPlains;
    }
    
    private List<ChangeOperation> toOperationsNonFunctional(Set insertSet, List arcs) {
        // Convert all the arcs into adds and removes, in place.
        for (int i = 0; i < arcs.size(); i++) {
            Arc arc = (Arc)arcs.get(i);
            arcs.set(i, toAddOrRemoveOperation(insertSet, arc));
        }
        return arcs;
    }
    
    private ChangeOperation toAddOrRemoveOperation(Set insertSet, Arc arc) {
        ChangeOperation result;
        // Membership in insertSet alone decides the kind. An arc found in both the delete and
        // insert sets is listed twice in allStatements and becomes an add both times.
        if (insertSet.contains(arc)) {
            result = toAddOperation(arc);
        } else {
            result = toRemoveOperation(arc);
        }
        return result;
    }

    private AddChange toAddOperation(Arc insert) {
        return (AddChange) fillOperationWithStatementParts(new AddChange(), insert);
    }

    private RemoveChange toRemoveOperation(Arc delete) {
        return (RemoveChange)fillOperationWithStatementParts(new RemoveChange(), delete);
    }

    /**
     * Sets a ChangeOperation's subject, predicate and object values
     * based on an Arc instance. Returns the same operation that was
     * passed in, with properties set.
     */
    private ChangeOperation
    fillOperationWithStatementParts(ChangeOperation operation, Arc arc) {
        operation.setSubject(arc.getSubject());
        operation.setProperty(arc.getPredicate());
        operation.setValue(arc.getObject());
        return operation;
    }
    protected static String messageString(String key) {
        return Messages.getString(key);
    }

    static void timestamp(String msg) {
        // Does nothing unless debug logging is on.
        if (GENERAL_LOG.isDebugEnabled()) {
            GENERAL_LOG.debug(msg + " " + new Date());
        }
    }

    public void setTripleStore(TripleStore store) {
        _tripleStore = store;
    }

    public TripleStore getTripleStore() {
        return _tripleStore;
    }

    public ModelConditionTransformSystem getModelConditions() {
        return _modelConditions;
    }

    public void setModelConditions(ModelConditionTransformSystem modelConditions) {
        _modelConditions = modelConditions;
    }
}
