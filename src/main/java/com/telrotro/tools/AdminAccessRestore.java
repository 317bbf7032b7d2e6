package com.telrotro.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

/**
 *
 * Script for restoring admin access to ActivityTimeline database.
 *
 *
 */
public class AdminAccessRestore {
    private static final String DB_DRIVER = "org.h2.Driver";
    /**
     * The path is relative to the working directory, so the tool must run next to timeline.h2.db.
     * IGNORECASE=TRUE makes the username match case-insensitive. LOCK_TIMEOUT is in milliseconds.
     */
    private static final String DB_CONNECTION = "jdbc:h2:file:./timeline;AUTO_RECONNECT=TRUE;IGNORECASE=TRUE;MVCC=TRUE;LOCK_TIMEOUT=5000";
    private static final String DB_USER = "sa";
    private static final String DB_PASSWORD = "";

    private static final String ROLE_ADMIN = "ROLE_ADMIN";

    private static final String FLAG_ADD_USER = "add_user_if_missing";

    private static final String DB_FILE_NAME = "timeline.h2.db";
    private static final String DB_SETTINGS_NAME = "configuration.properties";

    /**
     * Set by main from the second argument before any database work reads it.
     */
    private static boolean createUserIfMissing = false;

    public static void main(String[] args) throws Exception {
        try {
            System.out.println("");
            System.out.println("INSTRUCTIONS:");
            System.out.println("1. Stop ActivityTimeline.");
            System.out.println("2. Backup \"atdb\" folder.");
            System.out.println("3. Place this jar file into \"atdb\" folder (usually activitytimeline/bin/atdb).");
            System.out.println("4. Launch this jar file using the following command:");
            System.out.println("");
            System.out.println("java -jar admin-access-restore.jar USERNAME");
            System.out.println("or");
            System.out.println("java -jar admin-access-restore.jar USERNAME " + FLAG_ADD_USER);
            System.out.println("");
            System.out.println("USERNAME should be replaced with a real username of user who should restore an Administrator role.");
            System.out.println("");
            System.out.println("Note:");
            System.out.println("If you have ActivityTimeline configured to connect to an external database ");
            System.out.println("then copy '<AT_INSTALL_PATH>/activitytimeline/webapps/ROOT/WEB-INF/classes/configuration.properties' file");
            System.out.println("into the current folder before running the tool.");
            System.out.println("");
            System.out.println("--------------------------------------------");

            if (args.length > 0) {

                // Removes %, double and single quotes, * and ? before the name is put into any
                // query text. Input made only of these characters ends up empty and stops the run,
                // e.g. "'%" becomes "".
                String safeUsername = args[0].replace("%", "").replace("\"", "").replace("'", "").replace("*", "").replace("?", "");
                if ("".equals(safeUsername)) {
                    System.out.println("ERROR: username cannot be empty.");
                    return;
                }

                // Any second argument other than the exact flag text is ignored.
                if (args.length > 1) {
                    if (FLAG_ADD_USER.equals(args[1])) {
                        createUserIfMissing = true;
                    }
                }

                // Checking if external DB is used
                File configFile = new File(DB_SETTINGS_NAME);

                // The presence of this file alone selects the external database. Without it, or
                // when it is unreadable, only the local H2 file is tried.
                if (configFile.exists() && configFile.canRead()) {
                    Properties prop = new Properties();
                    InputStream input = null;

                    try {
                        input = new FileInputStream(DB_SETTINGS_NAME);
                        prop.load(input);

                        // read the external connection properties
                        String dbUrl = prop.getProperty("dataSource.url");
                        String dbUsername = prop.getProperty("dataSource.username");
                        String dbPassword = prop.getProperty("dataSource.password");
                        String dbDriver = prop.getProperty("dataSource.driverClassName");
                        String dbPooled = prop.getProperty("dataSource.pooled");
                        String dbUpdateStrategy = prop.getProperty("dataSource.dbCreate");

                        // report if those properties are not empty
                        if (dbUrl != null && !"".equals(dbUrl)
                                && dbUsername != null && !"".equals(dbUsername)
                                && dbPassword != null && !"".equals(dbPassword)
                                && dbDriver != null && !"".equals(dbDriver)) {

                            System.out.println("INFO: Successfully loaded external database connection configuration data.");

                        }

                        // The connection is attempted even when the check above fails. Each
                        // missing property then falls back separately to the built-in H2 value in
                        // getDBConnection.
                        addAdminRoleToAUser(safeUsername, getDBConnection(dbUrl, dbUsername, dbPassword, dbDriver, dbPooled, dbUpdateStrategy));

                    } catch (IOException ex) {
                        System.out.println("ERROR: Cannot read external database configuration file: " + ex.getMessage());
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                System.out.println("ERROR: Cannot close external database configuration file: " + e.getMessage());
                            }
                        }
                    }

                } else {
                    System.out.println("INFO: External database configuration file was not found in the current folder: " + configFile.getAbsolutePath());
                    System.out.println("INFO: Connecting to the internal H2 database (if present).");

                    File dbFile = new File(DB_FILE_NAME);
                    // The H2 file needs both read and write access, because the tool inserts rows.
                    if (dbFile.exists() && dbFile.canRead() && dbFile.canWrite()) {
                        addAdminRoleToAUser(safeUsername);
                    } else {
                        System.out.println("ERROR: 'timeline.h2' database file not found in the current folder: " + dbFile.getAbsolutePath());
                    }
                }

            } else {
                System.out.println("Incorrect parameters.");
                System.out.println("Format: java -jar admin-access-restore.jar USERNAME");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private static boolean addAdminRoleToAUser(String username) throws SQLException {
        return addAdminRoleToAUser(username, getDBConnection());
    }

    /**
     * Runs every step in one transaction on the given connection. Returns false only when the
     * connection is null because it could not be opened, when the user is missing and creation is
     * off, or when no ROLE_ADMIN authority row exists.
     */
    private static boolean addAdminRoleToAUser(String username, Connection connection) throws SQLException {


        if (connection == null) {
            System.out.println("ERROR: Cannot connect to the database.");
            return false;
        }

        Statement stmt = null;
        long personId = -1;
        long adminAuthorityId = -1;

        try {

            // With auto-commit off, nothing is written until the commit below. The early return
            // paths therefore leave a newly created person row uncommitted.
            connection.setAutoCommit(false);
            stmt = connection.createStatement();

            // check if a user by this username exists in the system
            System.out.println("Searching user by username: " + username);
            ResultSet rs = stmt.executeQuery("select * from person where username=\'" + username + "\'");
            // If several rows match, the id of the last one is kept. With no match, personId stays
            // -1, and an id of 0 also counts as not found.
            while (rs.next()) {
                personId = rs.getLong("id");
            }
            if (personId > 0) {
                System.out.println("Found user by username: " + username);
            } else {
                if (createUserIfMissing) {
                    System.out.println("No user found with " + username + " username.");
                    System.out.println("Creating a missing admin user.");
                    // creating a missing user
                    long id = new Date().getTime();
                    // The same random value, "p" followed by a UUID string, goes into both
                    // password columns and is never printed.
                    String jiraPassword = "p" + UUID.randomUUID();
                    String password = jiraPassword;

                    stmt.execute("INSERT INTO person(id, version, class, enabled, is_local, account_expired, "
                            + "account_locked, password_expired, is_involvement_per_day, legacy_username, "
                            + "username, \"password\", jira_password, user_preferences, user_real_name) "
                            + "VALUES ("
                            + id + ", "
                            + 1 + ", "
                            + "'" + "com.timeline.JiraUser" + "', "
                            + "TRUE, "
                            + "FALSE, "
                            + "FALSE, "
                            + "FALSE, "
                            + "FALSE, "
                            + "FALSE, "
                            + "'" + "_new_user_" + "', "
                            + "'" + username + "', "
                            + "'" + password + "', "
                            + "'" + jiraPassword + "', "
                            + "'" + "" + "', "
                            + "'" + username + "'" // user_real_name
                            + ")"
                    );

                    // verify if user is added
                    System.out.println("Verifying if " + username + " is added.");
                    rs = stmt.executeQuery("select * from person where username=\'" + username + "\'");
                    boolean userFound = false;
                    while (rs.next()) {
                        personId = rs.getLong("id");
                        userFound = true;
                    }

                    if (userFound) {
                        System.out.println("Successfully added " + username + " user.");
                    } else {
                        System.out.println("ERROR: Cannot add " + username + " user.");
                    }

                } else {
                    System.out.println("ERROR: Username not found in database: " + username);
                    return false;
                }
            }




            // check if ROLE_ADMIN id is present in database
            System.out.println("Searching admin user role");
            // Without this authority row the method returns before committing, so a user created
            // above is not kept.
            rs = stmt.executeQuery("select * from authority where authority=\'" + ROLE_ADMIN + "\'");
            while (rs.next()) {
                adminAuthorityId = rs.getLong("id");
            }
            if (adminAuthorityId > 0) {
                System.out.println("Found admin role.");
            } else {
                System.out.println("ERROR: Admin role not found.");
                return false;
            }


            // verify if target user has admin role
            System.out.println("Verifying " + username + " does not have the Admin role.");
            // Checked first so that a second run does not insert the same person and authority
            // pair again.
            rs = stmt.executeQuery("select * from person_authority WHERE authority_id=" + adminAuthorityId + " AND person_id=" + personId);
            boolean userRoleFound = false;
            while (rs.next()) {
                userRoleFound = true;
            }

            if (userRoleFound) {
                System.out.println("User " + username + " already has Admin role.");
                // No write has happened on this path, because a just-created user cannot already
                // hold the role, so returning without a commit loses nothing.
                return true;
            }

            // adding an admin role to the user
            System.out.println("Assigning admin role to the user.");
            stmt.execute("INSERT INTO person_authority(authority_id, person_id) VALUES(" + adminAuthorityId + ", " + personId + ")");




            // verify if the role is assigned
            System.out.println("Verifying the Admin role is added to the user.");
            rs = stmt.executeQuery("select * from person_authority WHERE authority_id=" + adminAuthorityId + " AND person_id=" + personId);
            userRoleFound = false;
            while (rs.next()) {
                userRoleFound = true;
            }
            if (userRoleFound) {
                System.out.println("Successfully assigned Admin role to " + username + " user.");

            } else {
                System.out.println("ERROR: Cannot assigned Admin role to " + username + " user.");

            }

            stmt.close();
            // This is the only commit, and it is reached only after the role insert and its check.
            connection.commit();
            System.out.println("DONE. You can start ActivityTimeline now.");



        } catch (SQLException e) {
            System.out.println("ERROR Exception occurred during SQL operation. Message: " + e.getLocalizedMessage());
            return true;
        } catch (Exception e) {
            System.out.println("ERROR General exception occurred during SQL operation.");
            e.printStackTrace();
            return true;
        } finally {

            connection.close();

        }

        return true;
    }

    private static Connection getDBConnection() {
        return getDBConnection(null, null, null, null, null, null);
    }

    private static Connection getDBConnection(String dbUrl, String dbUsername, String dbPassword,
            String dbDriver, String dbPooled, String dbUpdateStrategy) {

        // Only null is replaced by a default. An empty string from the properties file is used as
        // given.
        String url = (dbUrl != null) ? dbUrl : DB_CONNECTION;
        String username = (dbUsername != null) ? dbUsername : DB_USER;
        String password = (dbPassword != null) ? dbPassword : DB_PASSWORD;
        String driver = (dbDriver != null) ? dbDriver : DB_DRIVER;


        try {
            // A failed driver load is only reported. getConnection is still tried, since
            // DriverManager can find drivers that register themselves.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            System.out.println("[AT TOOL] Cannot find '" + driver + "' database driver: " + e.getMessage());
        }

        try {
            // Returns null when the connection cannot be opened, and the message is printed here.
            return DriverManager.getConnection(url, username, password);
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }

        return null;
    }
}
