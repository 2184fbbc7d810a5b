package com.galvofen.wsf.support.spring.dbversion;

/**
 * The databases the store runs on, with how each one numbers new rows.
 */
public enum DatabaseTypeEnum {
    DERBY(false, false, null),
    ORACLE(true, false, "{0}.nextval"),
    DB2(true, false, "nextval for {0}"),
    DB2_390(true, false, "nextval for {0}"),
    DB2_AS400(true, false, "nextval for {0}"),
    MS_SQL_2005(false, true, null),
    MYSQL(false, true, null),
    INFORMIX(true, false, "{0}.nextval");

    private final boolean _sequences;
    private final boolean _autoIncrement;
    private final String _nextValue;

    private DatabaseTypeEnum(boolean sequences, boolean autoIncrement, String nextValue) {
        _sequences = sequences;
        _autoIncrement = autoIncrement;
        _nextValue = nextValue;
    }

    public boolean supportsSequences() {
        return _sequences;
    }

    public boolean supportsAutoIncrement() {
        return _autoIncrement;
    }

    /**
     * @return the SQL expression that takes the next value of the named sequence
     */
    public String getNextValueOf(String sequenceName) {
        return _nextValue.replace("{0}", sequenceName);
    }
}
