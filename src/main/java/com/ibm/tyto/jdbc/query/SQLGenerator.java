package com.ibm.tyto.jdbc.query;

import java.util.List;

/**
 * Writes SQL statements.
 */
public final class SQLGenerator {

    private SQLGenerator() {
    }

    /** @return an INSERT of the columns, with one placeholder per column */
    public static String insert(String table, List columns) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Object column : columns) {
            names.append(names.length() == 0 ? "" : ", ").append(column);
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        return "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
    }
}
