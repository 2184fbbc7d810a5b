package com.ibm.tyto.governance;

/**
 * Who takes a governance action on a change set, and why; either may be null. The change set's
 * history entry for the action records them.
 */
public class ActionInfo {

    private final String _user;
    private final String _comment;

    public ActionInfo(String user, String comment) {
        _user = user;
        _comment = comment;
    }

    public String getUser() {
        return _user;
    }

    public String getComment() {
        return _comment;
    }
}
