/*
 * Maps the JDBC product name of the database behind a JdbcTemplate, and for one family the product
 * version too, to a DatabaseTypeEnum constant.
 */
package com.galvofen.wsf.support.spring.dbversion;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Database helpers.
 */
public final class DbUtils {

    private DbUtils() {
    }

    /**
     * Reads the product name from the connection's metadata.
     *
     * @throws IllegalArgumentException for a database the store does not know
     */
    public static DatabaseTypeEnum detectDatabaseType(JdbcTemplate template) {
        // Both metadata strings are read inside one callback, so the template obtains and releases
        // the connection around them.
        String[] names = (String[]) template.execute(new ConnectionCallback() {
            public Object doInConnection(Connection con) throws SQLException {
                DatabaseMetaData md = con.getMetaData();
                return new String[] { md.getDatabaseProductName(), md.getDatabaseProductVersion() };
            }
        });
        String product = names[0];
        // The tests are prefix matches on the product name and run in order; the first match wins,
        // and a name that matches none throws.
        if (product.startsWith("Apache Derby")) {
            return DatabaseTypeEnum.DERBY;
        } else if (product.startsWith("MySQL") || product.startsWith("MariaDB")) {
            return DatabaseTypeEnum.MYSQL;
        } else if (product.startsWith("Oracle")) {
            return DatabaseTypeEnum.ORACLE;
        } else if (product.startsWith("Microsoft SQL Server")) {
            return DatabaseTypeEnum.MS_SQL_2005;
        } else if (product.startsWith("Informix") || product.startsWith("IBM Informix")) {
            return DatabaseTypeEnum.INFORMIX;
        } else if (product.startsWith("DB2 UDB for AS/400") || product.startsWith("DB2 for IBM i")) {
            return DatabaseTypeEnum.DB2_AS400;
        } else if (product.startsWith("DB2") && names[1].startsWith("DSN")) {
            // Order matters here: the DB2_AS400 prefixes and this version test come before the
            // bare prefix test below, which would otherwise return DB2 for them. A version
            // beginning with DSN picks DB2_390.
            return DatabaseTypeEnum.DB2_390;
        } else if (product.startsWith("DB2")) {
            return DatabaseTypeEnum.DB2;
        }
        throw new IllegalArgumentException("Unsupported database: " + product);
    }
}
