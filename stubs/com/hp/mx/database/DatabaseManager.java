// Stand-in for the CMS database: an in-memory H2 database, created with the schema in
// src/main/resources/device_associations.sql and kept for the life of the JVM.
package com.hp.mx.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseManager {

    private static final DatabaseManager defaultDatabase = new DatabaseManager();

    public static DatabaseManager getDefaultDatabase() {
        return defaultDatabase;
    }

    /** A new connection; the caller closes it. The user only names the caller. */
    public Connection getConnection(String user) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:cms;DB_CLOSE_DELAY=-1;"
                + "INIT=RUNSCRIPT FROM 'classpath:device_associations.sql'");
    }
}
