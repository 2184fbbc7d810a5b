/*
 * Builds SQL condition fragments for the statement table, each with a matching positional
 * parameter list, and wraps both in a QueryVariants. One method matches a single statement bean by
 * its ids. The other turns a list pattern into IN subqueries over w_uri plus an optional version
 * range. In both, parameters are appended in the same order as their "?" placeholders appear in
 * the final SQL.
 */
package com.ibm.tyto.jdbc.util;

import com.ibm.tyto.jdbc.g11n.TriplestoreJdbcGlobalization;
import com.ibm.tyto.jdbc.query.QueryVariants;
import com.ibm.ws.fabric.support.g11n.Translations;
import com.galvofen.wsf.support.uri.CUri;
import com.galvofen.wsf.triples.beans.StatementBean;
import com.galvofen.wsf.triples.dao.ListStatementPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility for updating or building SQL for a triple statement.
 */
public final class StatementUtil {
    
    private StatementUtil() {}
    
    private static final Translations TLNS = TriplestoreJdbcGlobalization.getTranslations();
    
    /**
     * Every clause added here ends in "and ", so a non-empty result always ends with a dangling
     * "and ", and the result is empty when all three ids are null. For example, subject s and
     * object o of type t give "subj_id = ? and obj_id = ? and obj_typ_cd = ? and " with parameters
     * [s, o, t].
     */
    public static QueryVariants createMatchingSqlWithoutVersion(StatementBean stmtBean) {
        
        StringBuffer sqlBuff = new StringBuffer();
        List paramsList = new ArrayList();
        
        if(null != stmtBean.getSubjectId()) {
            sqlBuff.append("subj_id = ? and ");
            paramsList.add(stmtBean.getSubjectId()); 
        }
        if(null != stmtBean.getPredicateId()) {
            sqlBuff.append("pred_id = ? and ");
            paramsList.add(stmtBean.getPredicateId());
        }
        if(null != stmtBean.getObjectId()) {
            sqlBuff.append("obj_id = ? and ");
            paramsList.add(stmtBean.getObjectId());
            // An object id is only matched together with its type code, so a bean with an object
            // id but no object type fails with a translated IllegalStateException.
            if(null == stmtBean.getObjectType()) {
                String msg = TLNS.getMLMessage("jdbc.beans.no-object-type-error").toString();
                throw new IllegalStateException(msg);
            }

            sqlBuff.append("obj_typ_cd = ? and ");
            paramsList.add(stmtBean.getObjectType());
        }
        
        return new QueryVariants(sqlBuff.toString(), paramsList);
    }
    
    public static QueryVariants toStatementSql(ListStatementPattern pattern) {
        List subQuery = new ArrayList();
        List predQuery = new ArrayList();
        List values = new ArrayList();
        
        if(null != pattern.getSubjectNs()) {
            
            // This selects the ids of URIs in the given namespace. If subject URIs are also given,
            // both subqueries are later joined with "and", so a subject must satisfy both.
            subQuery.add("select x.id from w_uri x, w_namespace y where x.namespace_id=y.id and y.namespace=?");
            
            values.add(pattern.getSubjectNs().toString());
            
        }        
        
        if(null != pattern.getSubjectUris() && !pattern.getSubjectUris().isEmpty()) {
            
            Collection<CUri> subjectUris = pattern.getSubjectUris();
            StringBuffer subjectBuffer = new StringBuffer();
            
            boolean first = true;
            for (CUri subject : subjectUris) {
                subjectBuffer.append(first ? "" : ", ");
                subjectBuffer.append("?");
                
                values.add(subject.toString());
                first = false;
            }
            subQuery.add("select id from w_uri where uri IN ( " + subjectBuffer.toString() + " )");
        }
        
        if(null != pattern.getPredicateUris() && !pattern.getPredicateUris().isEmpty()) {
            Collection<CUri> predicateUris = pattern.getPredicateUris();
            StringBuffer predicateBuffer = new StringBuffer();
            boolean first = true;
            for (CUri predicate : predicateUris) {
                predicateBuffer.append(first ? "" : ", ");
                predicateBuffer.append("?");
                values.add(predicate.toString());
                first = false;
            }
            predQuery.add("select id from w_uri where uri IN ( " + predicateBuffer.toString() + " )");
        }
        
        StringBuffer buff = new StringBuffer();
        
        // Namespace and subject subqueries are emitted in the same order their values were added,
        // which keeps the placeholders aligned with the values list.
        for(int index = 0; index < subQuery.size(); index++) {
            if(index > 0) {
                buff.append(" and ");
            }
            buff.append(" subj_id IN (");
            buff.append(subQuery.get(index));
            buff.append(")");
        }
        
        if(!predQuery.isEmpty()) {
            if(0 < buff.length()) {
                buff.append(" and ");
            }
            buff.append(" pred_id IN (");
            // predQuery holds at most one entry, so only index 0 is read.
            buff.append(predQuery.get(0));
            buff.append(")");
        }
        
        String inClause = buff.toString();
        
        buff = new StringBuffer();
        
        // The version is bound twice and selects rows where version_from <= v < version_to. For
        // example, subjects s1 and s2, predicate p and version v give values [s1, s2, p, v, v]. An
        // empty pattern yields an empty string and an empty list.
        if(null != pattern.getVersion()) {
            if(inClause.length() > 0) {
                buff.append(" and ");
            }
            buff.append(" version_from <= ? and version_to > ?");
            
            values.add(pattern.getVersion());
            values.add(pattern.getVersion());
        }
        
        return new QueryVariants(inClause + buff.toString(), values);
    }
}
