package com.galvofen.wsf.modelstore;

/**
 * What a caller tells a governed commit, and the change set the commit went to.
 */
public class GovernedCommitInfo {

    private String _user;
    private String _comment;
    private String _label;
    private String _changeSetId;
    private boolean _autoPublish;

    /** @return an info with nothing set */
    public static GovernedCommitInfo empty() {
        return new GovernedCommitInfo();
    }

    public String getUser() {
        return _user;
    }

    public void setUser(String user) {
        _user = user;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        _comment = comment;
    }

    /** @return the label of a change set the commit creates */
    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    /**
     * @return the id, as GovernedAccess.loadById takes it, of the change set asked for, or, after a
     *         commit, of the one it went to
     */
    public String getChangeSetId() {
        return _changeSetId;
    }

    public void setChangeSetId(String changeSetId) {
        _changeSetId = changeSetId;
    }

    public boolean isAutoPublish() {
        return _autoPublish;
    }

    public void setAutoPublish(boolean autoPublish) {
        _autoPublish = autoPublish;
    }
}
