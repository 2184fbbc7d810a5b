/*
 * Stores, queries and versions triple statements in the w_statement table, always scoped by a
 * partition id. A row is live at version v when version_from <= v < version_to, so retraction ends
 * a row by setting version_to instead of deleting it. applyChanges first writes a new version
 * record through the version DAO, then runs preconditions, retractions, assertions and
 * postconditions against that version, and throws ApplyChangesFailure if any check failed.
 * revertToVersion, the net insert/delete listings and clonePartition work directly on the same
 * rows, and every SELECT maps rows to StatementBean through the persistence info that BaseDAO
 * looks up.
 */
package com.ibm.tyto.jdbc.dao;

import com.ibm.tyto.jdbc.g11n.TriplestoreJdbcGlobalization;
import com.ibm.tyto.jdbc.query.QueryVariants;
import com.ibm.tyto.jdbc.util.StatementUtil;
import com.ibm.websphere.repository.base.BaseOntology;
import com.ibm.ws.fabric.support.g11n.MLMessage;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.framework.triples.ApplyChangesFailure;
import com.galvofen.framework.triples.changes.TripleChanges;
import com.galvofen.wsf.support.spring.dbversion.DatabaseTypeEnum;
import com.galvofen.wsf.support.spring.dbversion.DbUtils;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.assertions.TripleCondition;
import com.galvofen.wsf.triples.beans.NamespaceBean;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.beans.VersionRecordBean;
import com.galvofen.wsf.triples.changes.ApplyTripleChangesReport;
import com.galvofen.wsf.triples.condition.IConditionEvaluator;
import com.galvofen.wsf.triples.condition.NullConditionEvaluator;
import com.galvofen.wsf.triples.condition.internal.InternalAssertionFailure;
import com.galvofen.wsf.triples.dao.DaoUtils;
import com.galvofen.wsf.triples.dao.INamespaceDao;
import com.galvofen.wsf.triples.dao.IStatementDao;
import com.galvofen.wsf.triples.dao.IValueDao;
import com.galvofen.wsf.triples.dao.IVersionDao;
import com.galvofen.wsf.triples.dao.InternalChanges;
import com.galvofen.wsf.triples.dao.ListStatementPattern;

import java.sql.Date;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

/**
 * Provides access to stored statements
 *
 */
public class StatementDao extends BaseDAO implements IStatementDao {

	/**
	 * Supplies the localized message raised by ensureCompleteArc.
	 */
	private static final Translations TLNS = TriplestoreJdbcGlobalization.getTranslations();

	/**
	 * Shared evaluator that applyChangesUnconditionally passes to applyChanges in place of a
	 * caller-supplied one.
	 */
	private static final NullConditionEvaluator NULL_CONDITION_EVALUATOR = new NullConditionEvaluator();

	/**
	 * The three collaborating DAOs are injected through the setters below and must be set before
	 * any method that uses them is called.
	 */
	private IValueDao _valueDao;

	private IVersionDao _versionDao;

	private INamespaceDao _namespaceDao;

	/**
	 * The pattern becomes a WHERE fragment plus its parameter list; the partition id is appended
	 * last so it binds to the trailing placeholder.
	 */
	public List<StatementBean> listStatements(ListStatementPattern pattern, Integer partitionId) {
		QueryVariants queryVars = StatementUtil.toStatementSql(pattern);
		String sql = "SELECT * FROM w_statement WHERE " + queryVars.getSqlQuery() + " AND partition_id = ?";
		queryVars.addParam(partitionId);

		return query(sql,queryVars.getParams());
	}

	/**
	 * Cached id of the ontology predicate value; -1 means it has not been loaded yet, so only the
	 * first call to statementsInLogicalNamespace looks it up.
	 */
	private int baseOntologyPredicate = -1;

	public List<StatementBean> statementsInLogicalNamespace(Integer nsId, Integer version, Integer partitionId) {
		if (baseOntologyPredicate == -1) {
			baseOntologyPredicate = _valueDao.loadUri(BaseOntology.Properties.ONTOLOGY_CURI).getId();
		}
		// Self-join: p finds subjects whose ontology predicate points at nsId, and s returns every
		// statement of those subjects; both rows must be in the partition and live at the version,
		// e.g. version 5 keeps rows with version_from <= 5 and version_to > 5.
		String sql =
			"SELECT s.* FROM w_statement s, w_statement p " +
				"WHERE (s.subj_id = p.subj_id) " +
				"  AND (p.pred_id = ?) " +
				"  AND (p.obj_id = ?) AND (p.obj_typ_cd = 1) " +
				"  AND (p.partition_id = ?) " +
				" AND (p.version_from <= ?) AND (p.version_to > ?) " +
				"  AND (s.partition_id = ?) " +
				" AND (s.version_from <= ?) AND (s.version_to > ?)";

		// Argument order follows the placeholders: predicate, namespace, p's partition and two
		// version bounds, then s's partition and two version bounds.
		return query(sql, baseOntologyPredicate, nsId, partitionId, version, version, partitionId, version, version);
	}

	public Long countStatements(ListStatementPattern pattern, Integer partitionId) {
		QueryVariants queryVars = StatementUtil.toStatementSql(pattern);
		String sql = "SELECT count(id) FROM w_statement  WHERE " + queryVars.getSqlQuery() + " AND partition_id = ? ";
		queryVars.addParam(partitionId);

		// The int count from queryForInt is widened to Long for the interface's return type.
		return (long)getJdbcTemplate().queryForInt(sql, queryVars.getParams());
	}

	public List<StatementBean> listInsertedStatements(Integer atVersion, Integer partitionId) {
		// Matches only rows whose life began exactly at atVersion, whether or not they were ended
		// later.
		String sql = "SELECT * FROM w_statement WHERE version_from = ? " + " AND partition_id = ? ";
		return query(sql, atVersion, partitionId);
	}

	public VersionRecordBean subjectIntroducedAt(CUri statement, Integer partitionId) {
		ListStatementPattern pattern = ListStatementPattern.forSubject(null, statement);
		QueryVariants queryVars = StatementUtil.toStatementSql(pattern);

		// No version filter is applied, so retracted rows count too and the result is the earliest
		// version at which any statement with this subject was inserted.
		String sql = "SELECT MIN(version_from) FROM w_statement WHERE "
			+ queryVars.getSqlQuery() + " AND partition_id = ?";
		queryVars.addParam(partitionId);

		int introducedAt = getJdbcTemplate().queryForInt(sql, queryVars.getParams());
		return _versionDao.getVersionRecord(introducedAt, partitionId);
	}

	/**
	 * Varargs wrapper so callers can pass parameters inline; logs the SQL and parameters at debug
	 * level and maps rows with a freshly built row mapper.
	 */
	private List<StatementBean> query(String sql, Object ... args) {
		if ( logger.isDebugEnabled() ) {
			logger.debug(sql + " with parameters " + asList(args));
		}
		return getJdbcTemplate().query(sql,args,getRowMapper());
	}

	/**
	 * Builds a new BeanRowMapper from StatementBean's persistence info on every call, so each
	 * query gets its own mapper.
	 */
	@Override
	protected RowMapper getRowMapper() {
		return super.constructRowMapper(StatementBean.class);
	}

	public Integer applyChangesUnconditionally(InternalChanges changes) {
		return applyChanges(changes, NULL_CONDITION_EVALUATOR);
	}

	/**
	 * The new version record is written before any check runs, so preconditions and postconditions
	 * are evaluated against the version that the changes will be written at.
	 */
	public Integer applyChanges(InternalChanges changes, IConditionEvaluator conditionEvaluator)
		throws ApplyChangesFailure {

		if ( logger.isDebugEnabled() ) logger.debug("Beginning applyChanges()");
		VersionRecordBean current = _versionDao.getCurrentVersion(changes.getPartitionId());
		// The current version number is only used to start the report; writes use the id returned
		// by incrementVersionForChanges.
		Integer atVersion = DaoUtils.coerceToInteger(current.getVersionNumber());
		if ( logger.isDebugEnabled() ) logger.debug("Got current version " + atVersion);
		// set up/start the report object as early as possible
		ApplyTripleChangesReport report = ApplyTripleChangesReport.start(atVersion);

		Integer newVersion = incrementVersionForChanges(current, changes);
		if ( logger.isDebugEnabled() ) logger.debug("Incremented version to " + newVersion);

		report.setWriteVersion(newVersion.intValue());

		// execute any checks specified
		if ( logger.isDebugEnabled() ) logger.debug("Begin execute preconditions = " + changes.getRequiredPreconditions().size());
		// With false, all preconditions are evaluated first and a single ApplyChangesFailure is
		// thrown afterwards if any failed, before any statement is touched.
		executeConditions(conditionEvaluator, newVersion, changes.getRequiredPreconditions(), report, false /* stop on
																											 * failure */);

		if ( logger.isDebugEnabled() ) logger.debug("Begin retract statements = " + changes.getRetractedStatements().size());
		// Retraction runs before assertion so a statement both retracted and asserted in one
		// change ends at newVersion and is then reopened by assertStatementsAtVersion instead of
		// being inserted twice.
		retractStatementsAtVersion( changes.getRetractedStatements(), newVersion );
		if ( logger.isDebugEnabled() ) logger.debug("Begin assert statements = " + changes.getAssertedStatements().size());
		assertStatementsAtVersion( changes.getAssertedStatements(), newVersion );

		// execute any checks that have to run after the previous steps
		if ( logger.isDebugEnabled() ) logger.debug("Begin execute postconditions = " + changes.getRequiredPostconditions().size());
		// Postconditions run after the writes, so they see the retracted and asserted statements
		// at newVersion.
		executeConditions(conditionEvaluator, newVersion, changes.getRequiredPostconditions(), report, false /* stop on failure */);

		if (logger.isDebugEnabled()) {
			logger.debug("Succeeded; returning newVersion = " + newVersion);
		}

		return newVersion;
	}

	/**
	 * Execute a list of conditions
	 *
	 * @param conditionEvaluator defines how the conditions should be executed
	 * @param writeVersion the write version to execute the conditions against
	 * @param tripleConditions the conditions to impose
	 * @param report the report that collects failures
	 * @param forceContinue if false, an ApplyChangesFailure is thrown when any condition failed
	 */
	private void executeConditions(IConditionEvaluator conditionEvaluator,
								  Integer writeVersion,
								  List tripleConditions,
								  ApplyTripleChangesReport report,
								  boolean forceContinue) {
		// Every condition is evaluated even after a failure, so the report collects all failed
		// causes rather than only the first.
		for ( Iterator iterator = tripleConditions.iterator(); iterator.hasNext(); ) {
			TripleCondition condition = (TripleCondition)iterator.next();
			// A condition with this assertion name is never passed to the evaluator; it only flags
			// the report as a forced failure.
			if ( "triple.assertion.forceFailure".equals(condition.getAssertionName()) ) {
				report.setForcedFailure(true);
			} else {
				try {
					conditionEvaluator.execute(condition, writeVersion);
				} catch ( InternalAssertionFailure e ) {
					report.setFailure(true);
					// cause of the condition is the specified concrete triple assertion
					report.addFailedAssertionCause(condition.getCause(), e.getContexts());
				}
			}
		}
		// throw as a delayed exception if forceContinue is false
		if (!forceContinue && (report.isForcedFailure() || report.isFailure())) {
			throw new ApplyChangesFailure(report);
		}
	}

	/**
	 * Rows live at baseVersion that ended by targetVersion; with base 3 and target 7, a row from 2
	 * to 5 is returned, a row from 2 to 9 is not, and a row from 4 to 6 is not because it was not
	 * live at 3.
	 */
	public Set<StatementBean> listNetDeletes( Integer baseVersion, Integer targetVersion, Integer partitionId ) {
		String sql =

		          "SELECT * FROM w_statement " +
			     "         WHERE version_from <= ? AND version_to > ? " +
			     "           AND version_to <= ? AND partition_id = ? ";

		List<StatementBean> rs = query(sql, baseVersion, baseVersion, targetVersion, partitionId);
		return DaoUtils.coerceToSet( rs );
	}

	/**
	 * Rows that began after baseVersion, by targetVersion, and are still live at targetVersion;
	 * with base 3 and target 7, a row from 5 to FOR_EVER is returned, while rows from 5 to 6 or
	 * from 3 onward are not.
	 */
	public Set<StatementBean> listNetInserts( Integer baseVersion, Integer targetVersion, Integer partitionId ) {
		String sql =

		          "SELECT * FROM w_statement " +
			     "        WHERE version_from > ? AND version_from <= ? " +
			     "          AND version_to > ? AND partition_id = ? ";

		List<StatementBean> rs = query(sql, baseVersion, targetVersion, targetVersion, partitionId);
		return DaoUtils.coerceToSet( rs );
	}

	/**
	 * Reverting is recorded as a new version with no asserted or retracted statements, then the
	 * rows are rewound in place; e.g. reverting from current 8 to 4 writes version 9, deletes rows
	 * inserted at 5 to 8, reopens rows ended at 5 to 8 and detaches namespaces from versions 5 to
	 * 8.
	 */
	public Integer revertToVersion( Integer version, Integer partitionId ) {

		VersionRecordBean current = _versionDao.getCurrentVersion(partitionId);
		VersionRecordBean revertTo = _versionDao.getVersionRecord(version, partitionId);

		// the new version record is written before the revert itself is executed
		InternalChanges changes = createChangesRepresentingRevert(current, revertTo, partitionId);

		Integer newVersion = incrementVersionForChanges(current, changes);
		Integer sinceVersion = DaoUtils.coerceToInteger(revertTo.getVersionNumber());

		// The delete selects on version_from alone, so rows inserted after sinceVersion go
		// whatever their version_to; the reactivation step then reopens the rows that already
		// existed at sinceVersion.
		deleteInsertedStatementsSince(sinceVersion, partitionId);
		activateEndVersionedStatementsSince(sinceVersion, partitionId);
		unAssociateNamespacesFromVersionsBetween(sinceVersion, newVersion, partitionId);

		return newVersion;
	}

	/**
	 * Reopens every row in the partition whose end lies after sinceVersion; rows already at
	 * FOR_EVER match too and are rewritten to the same value.
	 */
	private void activateEndVersionedStatementsSince( Integer sinceVersion, Integer partition ) {
		if ( logger.isDebugEnabled() ) {
			logger.debug("Re-activating statements end-versioned since " + sinceVersion);
		}
		String sql = "UPDATE w_statement SET version_to = ? " + " WHERE version_to > ? and partition_id = ?";

		Object[] args = { StatementBean.FOR_EVER, sinceVersion, partition };
		getJdbcTemplate().update(sql, args);
	}

	private void deleteInsertedStatementsSince( Integer sinceVersion, Integer partition ) {
		String sql = "DELETE FROM w_statement WHERE version_from > ? and partition_id = ?";

		Object[] values = { sinceVersion, partition };
		getJdbcTemplate().update( sql, values );
	}

	private void unAssociateNamespacesFromVersionsBetween( Integer sinceVersion, Integer newVersion, Integer partitionId ) {

		// The range excludes sinceVersion, whose namespace stays, and the revert version just
		// written.
		Integer fromVersion = sinceVersion.intValue() + 1;
		Integer toVersion = newVersion.intValue() - 1;
		List<VersionRecordBean> beans = _versionDao.getVersionRecords(fromVersion, toVersion, true, partitionId);
		for ( VersionRecordBean vrb : beans ) {
			_versionDao.removeSchemaNamespace(vrb, partitionId);
		}
	}

	/**
	 * Builds changes with empty asserted and retracted lists and the system_revert submitter, used
	 * only to write the revert's version record.
	 */
	private InternalChanges createChangesRepresentingRevert( VersionRecordBean current,
															VersionRecordBean revertTo,
															Integer partitionId ) {
		TripleChanges tChanges = new TripleChanges();
		tChanges.setSubmitter("system_revert");
		List<StatementBean> empty = Collections.emptyList();
		InternalChanges changes = InternalChanges.wrap(empty, empty, tChanges, partitionId);

		// Marks a forced schema revision when the revert crosses a schema revision, e.g. current
		// revision 3 against a target at revision 2.
		changes.setForceSchemaRevision(
			current.getSchemaRevision() > revertTo.getSchemaRevision());
		return changes;
	}

	/**
	 * For each arc: no live or just-ended match inserts it from newVersion to FOR_EVER; a match
	 * ended exactly at newVersion is reopened in place, keeping its id and version_from; an
	 * already live match is left alone, so duplicates are never inserted.
	 */
	public void assertStatementsAtVersion( List<StatementBean> asserted, Integer newVersion ) {
		if (logger.isDebugEnabled()) {
			logger.debug("Asserting statements at version " + newVersion);
		}

		for (StatementBean arc : asserted) {
			// The partition comes from each arc, not from a method argument, so one call may write
			// to several partitions.
			Integer partitionId = arc.getPartitionId();
			ensureCompleteArc(arc);

			StatementBean existing = loadActiveOrJustEndedStatementByArc(arc, newVersion, partitionId);
			if (null == existing) {
				arc.setVersionFromAndTo( newVersion, StatementBean.FOR_EVER );
				getPersistenceStore().insertObject(arc);
			} else if (existing.getVersionTo().equals(newVersion)) { // retracted at this version, re-activate it
				existing.setVersionTo( StatementBean.FOR_EVER );
				updateVersionTo( existing.getId(), StatementBean.FOR_EVER, partitionId );
			}
		}
	}

	/**
	 * Ends every row matching each pattern that is live at newVersion by setting its version_to to
	 * newVersion, so it stops being live from that version on.
	 */
	protected void retractStatementsAtVersion( List<StatementBean> retracted, Integer newVersion ) {

		if (logger.isDebugEnabled()) {
			logger.debug("Retracting statements at version " + newVersion);
		}

		for (StatementBean arcPattern : retracted) {
			QueryVariants queryVars = StatementUtil.createMatchingSqlWithoutVersion(arcPattern);
			String retraction =
				"UPDATE w_statement  SET version_to = ? " +
					" WHERE " + queryVars.getSqlQuery() +
					"version_from <= ? AND version_to > ? AND partition_id = ? ";
			// The SET placeholder precedes the pattern's WHERE placeholders, so newVersion has to
			// go in front of the pattern parameters; the three appended values bind the two
			// version bounds and the partition.
			queryVars.addFrontParam(newVersion);
			queryVars.addParam(newVersion);
			queryVars.addParam(newVersion);
			queryVars.addParam(arcPattern.getPartitionId());
			getJdbcTemplate().update(retraction,queryVars.getParams());
		}
	}

	private StatementBean loadActiveOrJustEndedStatementByArc(StatementBean arc, Integer atVersion, Integer partition) {
		/*
		 * Looks for a statement equivalent to the provided arc that is either active
		 * at the given version or has just been retracted at it (version_to equal to
		 * the given version).
		 */

		QueryVariants queryVars = StatementUtil.createMatchingSqlWithoutVersion(arc);
		// version_to >= ?, unlike the strict bound used elsewhere, is what also admits a row ended
		// exactly at atVersion.
		String sql = "SELECT * FROM w_statement  WHERE " + queryVars.getSqlQuery() +
							   "         version_from <= ? AND version_to >= ? " +
					           " AND partition_id = ? " +
							   " ORDER BY version_from DESC";

		// ordering by version_from descending makes the first row the most
		// recently inserted matching statement

		queryVars.addParam(atVersion);
		queryVars.addParam(atVersion);
		queryVars.addParam(partition);

		List objectList = query(sql, queryVars.getParams());

		StatementBean stmtBean = null;
		if (objectList.size() > 0) {
			stmtBean = (StatementBean) objectList.get(0);
		}
		return stmtBean;
	}

	/**
	 * Called before the lookup, so an arc that is not complete never reaches the matching query or
	 * the insert.
	 */
	private void ensureCompleteArc(StatementBean arc) {
		if (!arc.isCompleteArc()) {
			MLMessage mlMsg = TLNS.getMLMessage("jdbc.dao.arc-incomplete-error");
			mlMsg.addArgument(arc);
			throw new IllegalStateException( mlMsg.toString() );
		}
	}

	/**
	 * Writes a new version record for the given changes.
	 *
	 * @return the version at which the statements will be applied
	 */
	private Integer incrementVersionForChanges(VersionRecordBean current, InternalChanges changes) {
		VersionRecordBean newVersion = createNewVersionForChanges(current, changes);

		if (logger.isDebugEnabled()) {
			logger.debug("Begin write new version; current is " + current.getVersionNumber());
		}

		return _versionDao.writeVersionRecord( newVersion, changes.getPartitionId() ).getId(); // get id from version record
	}

	private VersionRecordBean createNewVersionForChanges( VersionRecordBean current, InternalChanges changes ) {

		VersionRecordBean newVersion = new VersionRecordBean();
		// A missing submitter is stored as "unknown"; a missing commit time stays null.
		newVersion.setSubmitter( toDefaultIfNull(changes.getSubmitter(), "unknown") );
		newVersion.setSubmissionId( changes.getSubmissionId() );
		newVersion.setChangeListId( changes.getChangelistId() );
		newVersion.setChangeTime( toSqlDateOrNull(changes.getCommitTime()) );

		// Without a schema revision the revision number is carried over and no schema namespace is
		// set; with one it rises by one, e.g. 4 to 5, and the namespace is registered, or left
		// null when the changes carry none.
		if ( ! changes.isSchemaRevision() ) {
			newVersion.setSchemaRevision(current.getSchemaRevision());
			newVersion.setSchemaNs( null );
		} else {
			NamespaceBean namespace = registerNamespace(changes.getSchemaNamespace());
			newVersion.setSchemaRevision( current.getSchemaRevision()+1 );
			newVersion.setSchemaNs( namespace );
		}
		return newVersion;
	}

	/**
	 * Updates one row by id, with the partition id as an extra filter.
	 */
	private void updateVersionTo( Integer id, Integer version, Integer partition ) {
		String update=	"UPDATE w_statement SET version_to = ? " +
						" WHERE id = ? AND partition_id = ? ";

		Object[] params = { version, id, partition  };
		getJdbcTemplate().update(update, params);
	}

	private NamespaceBean registerNamespace(CUri schemaNamespace) {
		return (null==schemaNamespace) ? null : _namespaceDao.registerNamespace(schemaNamespace);
	}

	private String toDefaultIfNull( String possibleValue, String defaultValue ) {
		return (null != possibleValue) ? possibleValue : defaultValue;
	}

	/**
	 * Converts to java.sql.Date keeping the same millisecond value; null passes through.
	 */
	private Date toSqlDateOrNull( java.util.Date date ) {
		return ( null == date ) ? null : new Date(date.getTime());
	}

	public void setValueDao(IValueDao valueDao) {
		_valueDao = valueDao;
	}

	public void setVersionDao(IVersionDao versionDao) {
		_versionDao = versionDao;
	}

	public void setNamespaceDao(INamespaceDao namespaceDao) {
		_namespaceDao = namespaceDao;
	}

	/**
	 * Makes the target partition a copy of the source: both partitions must be given and differ,
	 * and the target's statements and version records are deleted before copying.
	 */
	public void clonePartition(final Integer sourcePartition, final Integer targetPartition) {

		if (sourcePartition == null) {
			throw new IllegalArgumentException("sourcePartition cannot be null");
		}

		if (targetPartition == null) {
			throw new IllegalArgumentException("targetPartition cannot be null");
		}

		if (sourcePartition.equals(targetPartition)) {
			throw new IllegalArgumentException("Source and target partitions cannot be the same");
		}

		// Remove any statements in the target partition (we totally overwrite existing data)
		deleteAllStatements(targetPartition);
		// remove any version statements in the target
		deleteVersionStatements(targetPartition);

		// Copy the version statements
		copyVersionStatements(sourcePartition, targetPartition);

		// Clone all the active statements from source to target; new statement ids are needed
		copyActiveStatements(sourcePartition, targetPartition);
	}

	/**
	 * Copies version records with their ids unchanged, so the version_from and version_to values
	 * of copied statements still refer to matching records in the target partition; the target id
	 * is written as a literal select column.
	 */
	private void copyVersionStatements(final Integer sourcePartition, final Integer targetPartition) {

		String insert = "insert into w_version " +
			"(username, change_time, cl_gid, cl_lid, schema_ns_id, schema_rev, id, partition_id)" +
			" " +
			"select username, change_time, cl_gid, cl_lid, schema_ns_id, schema_rev, id, " + 
							targetPartition + 
			" from w_version where partition_id = " + sourcePartition;

		getJdbcTemplate().update(insert);
	}

	private void deleteVersionStatements(final Integer targetPartition) {

		String delete = "delete from w_version where partition_id = ?";
		getJdbcTemplate().update(delete, new Object[]{targetPartition});
	}

	/**
	 * Picks the copy method from the detected database type; sequence support is checked before
	 * auto-increment, and the Java copy is used only when neither is supported.
	 */
	private void copyActiveStatements(final Integer sourcePartition, final Integer targetPartition) {

		DatabaseTypeEnum dbType = DbUtils.detectDatabaseType(getJdbcTemplate());

		if (dbType.supportsSequences()) {
			 // use the more efficient sequence-based copy since it is a pure SQL statement
			copyActiveStatementsUsingSequences(sourcePartition, targetPartition, dbType);
		}
		else if (dbType.supportsAutoIncrement()) {
			 // use the more efficient auto-increment-based copy since it is a pure SQL statement
			copyActiveStatementsUsingAutoIncrement(sourcePartition, targetPartition);
		}
		 else {
			 // use the less efficient java-based copy that actually copies data between java objects.
			 copyActiveStatementsUsingPersistenceStore(sourcePartition, targetPartition);
		 }
	}

	/**
	 * Relies on the database's auto-increment to assign the new statement ids.
	 */
	private void copyActiveStatementsUsingAutoIncrement(final Integer sourcePartition, final Integer targetPartition) {

		String insert="insert into w_statement " +
						"(version_from, version_to, subj_id, pred_id, obj_id, obj_typ_cd, partition_id)" +
						" " +
						"select " +
						"version_from, version_to, subj_id, pred_id, obj_id, obj_typ_cd, " +
						targetPartition +
						" from w_statement"+
						" where partition_id = " + sourcePartition + " and version_to = " + StatementBean.FOR_EVER;
		getJdbcTemplate().update(insert);
	}

	/**
	 * The database-specific next-value expression is evaluated per selected row, giving each
	 * copied statement a new id from the statement sequence.
	 */
	private void copyActiveStatementsUsingSequences(final Integer sourcePartition, final Integer targetPartition,
													final DatabaseTypeEnum dbType) {

		getJdbcTemplate().update(
			"insert into w_statement " +
			"(id, version_from, version_to, subj_id, pred_id, obj_id, obj_typ_cd, partition_id)" +
			" " +
			"select " +
				  dbType.getNextValueOf("seq_w_statement_id") + ", " +
				  "version_from, version_to, subj_id, pred_id, obj_id, obj_typ_cd, " + targetPartition +
			" from w_statement where partition_id = " + sourcePartition + " and version_to = " + StatementBean.FOR_EVER);

	}

	/**
	 * Loads all live source rows into memory; clearing the id makes insertObject assign a new one
	 * instead of reusing the source row's id.
	 */
	private void copyActiveStatementsUsingPersistenceStore(final Integer sourcePartition, final Integer targetPartition) {

		List<StatementBean> statements = query("select * from w_statement where partition_id = ? and version_to = " + StatementBean.FOR_EVER,
			sourcePartition);

		for (StatementBean stmt : statements) {
			stmt.setId(null); // make sure we assign a new identity to this particular statement in the destination model
			stmt.setPartitionId(targetPartition);
			getPersistenceStore().insertObject(stmt);
		}
	}

	/**
	 * Removes every row of the partition, ended rows included, not only the live ones.
	 */
	private void deleteAllStatements(Integer targetPartition) {
		String delete = "delete from w_statement where partition_id = ?";
		getJdbcTemplate().update(delete, new Object[] { targetPartition });
	}

}
