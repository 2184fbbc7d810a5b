package com.ibm.tyto.journal;

import com.ibm.tyto.governance.Change;
import com.ibm.tyto.governance.ObjectChange;
import com.ibm.tyto.governance.impl.ObjectChangeImpl;
import com.galvofen.wsf.support.uri.CUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Container for all the {@link SubjectInfo} for a {@link ChangeSet}.
 */
class SubjectInfoCache {

    /**
     * Keyed by subject. Adding a second info for the same subject replaces the first.
     */
    private final Map<CUri, SubjectInfo> _subjectInfos = new HashMap<CUri, SubjectInfo>();

    /**
     * Register a new subject info for this cache.
     */
    void add(SubjectInfo info) {
        _subjectInfos.put(info.getSubject(), info);
    }

    /**
     * @return the SubjectInfo relative to the specified subject.
     */
    SubjectInfo infoFor(CUri subject) {
        return _subjectInfos.get(subject);
    }

    /**
     * @return the collection of all SubjectInfo.
     */
    Collection<SubjectInfo> allInfo() {
        // Returns the map's live values view, so later adds show through it.
        return _subjectInfos.values();
    }

    /**
     * @return the ObjectChange whose top level object is the specified subject. That could be the
     *         ObjectChange related to the specified subject, or the ObjectChange related to the TLO
     *         of that subject. If they can't be found, returns null.
     */
    ObjectChangeImpl forSubject(CUri subject) {
        // A subject with its own info returns that info's change, even when it is null. Only
        // unknown subjects fall back to matching a change by its top-level URI.
        SubjectInfo info = _subjectInfos.get(subject);
        if (null == info) {
            for (ObjectChangeImpl objectChange : allObjectChanges()) {
                if (null != objectChange && subject.equals(objectChange.getTopLevelCUri())) {
                    return objectChange;
                }
            }
            return null;
        }

        return info.getObjectChange();
    }

    /**
     * @return all the subject info that can be a top level object.
     */
    Collection<SubjectInfo> topLevelCandidates() {
        List<SubjectInfo> list = new ArrayList<SubjectInfo>();
        for (SubjectInfo info : _subjectInfos.values()) {
            // Only typed subjects that have no change assigned yet qualify.
            if (info.hasRdfType() && !info.hasObjectChange()) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * @return the SubjectInfo that haven't an assigned ObjectChange.
     */
    Collection<SubjectInfo> withoutObjectChange() {
        List<SubjectInfo> list = new ArrayList<SubjectInfo>();
        for (SubjectInfo info : _subjectInfos.values()) {
            if (!info.hasObjectChange()) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * @return the collection of all ObjectChanges.
     */
    Collection<ObjectChangeImpl> allObjectChanges() {
        List<ObjectChangeImpl> list = new ArrayList<ObjectChangeImpl>();
        // Many subjects share one change per top-level object. The visited set keeps the first one
        // met, in HashMap iteration order.
        Set<CUri> visited = new HashSet<CUri>();
        for (SubjectInfo info : _subjectInfos.values()) {
            ObjectChangeImpl objectChange = info.getObjectChange();
            if (null != objectChange) {
                if (visited.add(objectChange.getTopLevelCUri())) {
                    list.add(objectChange);
                }
            }
        }
        return list;
    }

    /**
     * @return all the subject of the top level objects.
     */
    Set<CUri> allTopLevelObjects() {
        Set<CUri> tlos = new HashSet<CUri>();
        for (SubjectInfo info : _subjectInfos.values()) {
            // Every info must have an ObjectChange by this point, or this throws
            // NullPointerException.
            ObjectChange objectChange = info.getObjectChange();
            tlos.add(objectChange.getTopLevelCUri());
        }
        return tlos;
    }

    /**
     * Replace all the ObjectChange in the inner SubjectInfo that have the same top level object as
     * the specified new one.
     */
    void replaceObjectChange(ObjectChangeImpl replacement) {
        CUri topLevelCUri = replacement.getTopLevelCUri();
        for (SubjectInfo info : _subjectInfos.values()) {
            // Matches on each info's own top-level object, not on the top-level URI of its current
            // change.
            if (topLevelCUri.equals(info.getTLO())) {
                info.setObjectChange(replacement);
            }
        }
    }

    /**
     * @return the subject of the top level objects of all the object references
     */
    Set<CUri> allObjectRefs() {
        Set<CUri> refs = new HashSet<CUri>();
        for (SubjectInfo info : _subjectInfos.values()) {
            refs.addAll(info.getObjectRefs());
        }
        return refs;
    }

    /**
     * @return the set of deleted subject from all the SubjectInfo.
     */
    Set<CUri> allDeletedSubjects() {
        Set<CUri> deletes = new HashSet<CUri>();
        for (SubjectInfo info : _subjectInfos.values()) {
            // Only typed subjects count as deleted objects. Untyped deletes are ignored.
            if (info.hasRdfType() && Change.ChangeType.DELETE.equals(info.getChangeType())) {
                deletes.add(info.getSubject());
            }
        }
        return deletes;
    }

    /**
     * @return the set of all deleted objects references.
     */
    Set<CUri> allDeletedObjectRefs() {
        Set<CUri> refs = new HashSet<CUri>();
        for (SubjectInfo info : _subjectInfos.values()) {
            refs.addAll(info.getDeletedObjectRefs());
        }
        return refs;
    }

    /**
     * @param object the subject of an object or top level object
     * @return the set of subject referring to the specified object.
     */
    Set<CUri> subjectsReferringTo(CUri object) {
        Set<CUri> subjects = new HashSet<CUri>();
        for (SubjectInfo info : _subjectInfos.values()) {
            // Only direct references count. Subjects pointing to a child of object are not found.
            if (info.getObjectRefs().contains(object)) {
                subjects.add(info.getSubject());
            }
        }
        return subjects;
    }

}
