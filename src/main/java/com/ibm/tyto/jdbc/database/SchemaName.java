package com.ibm.tyto.jdbc.database;

public class SchemaName {

    private String _name;

    private static final String ENV_SCHEMA = "db.repository.schema_name";


    public SchemaName() {
        _name = getSchemaName();
    }

    /**
     * Prepends the schema name to every "w_" table reference in an SQL statement
     * 
     */
    public String prepend(String sql) {
        // With the system property unset or empty, the SQL is returned unchanged.
        if (_name == null || "".equals(_name)) {
            return sql;
        }

        StringBuilder buf = new StringBuilder(sql);
        int atPos = 0;
        int start = 0;
        // A "~" marker goes before each "w_"; skipping 3 characters steps past the marker and
        // "w_". Any "~" already in the SQL is also replaced. Example: schema S turns "from w_x"
        // into "from S.w_x".
        while ((atPos = buf.indexOf("w_", start)) != -1) {
            buf.insert(atPos, "~");
            start = atPos + 3;
        }

        // replaceAll treats "$" and "\" in the schema name as replacement syntax.
        return buf.toString().replaceAll("~", _name + ".");
    }

    /**
     * Returns the schema name set in the property ENV_SCHEMA, or null if not set
     * 
     * @return schema name
     */
    public static String getSchemaName() {
        return System.getProperty(ENV_SCHEMA);
    }

}
