package com.ibm.tyto.spi;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Data sources for tests: a fresh in-memory Derby database, or MariaDB's test database with the
 * store's tables dropped (its URL is the system property mysql.url).
 */
public final class TestDatabases {

    private static int _count;

    private TestDatabases() {
    }

    public static synchronized DataSource derby() {
        return new DriverManagerDataSource("jdbc:derby:memory:db" + (++_count) + ";create=true");
    }

    public static DataSource mariaDb() {
        DataSource ds = new DriverManagerDataSource(System.getProperty("mysql.url",
            "jdbc:mariadb://127.0.0.1:3306/test?user=root&password="));
        new JdbcTemplate(ds).execute("DROP TABLE IF EXISTS w_namespace, w_uri, w_string, w_plain, w_typed, "
            + "w_statement, w_version, w_counter");
        return ds;
    }
}
