/*
 * Tests the admin-access restore tool end to end. Each test builds H2 database files in a JUnit
 * temporary folder from a SQL script, runs the tool's main class in a child JVM whose working
 * directory is that folder, then checks the captured console text and the rows left behind. run
 * starts the process with the current Java and classpath, and count opens its own connection to
 * read one number back. A configuration.properties file written into the folder decides which
 * database the tool opens.
 */
package com.telrotro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the tool in a child JVM inside a temporary folder, as a user runs the jar in the
 * database folder, against the stand-in database built from stubs/timeline-schema.sql.
 */
class AdminAccessRestoreTest {

    /**
     * Counts links joining a user, found by username, to an authority, found by its name; a result
     * of 1 means the grant exists exactly once.
     */
    private static final String ADMIN_ROWS = "select count(*) from person_authority pa join authority a on a.id = pa.authority_id"
            + " join person p on p.id = pa.person_id where a.authority = ? and p.username = ?";

    @TempDir
    Path folder;

    @Test
    void noArgumentPrintsIncorrectParameters() throws Exception {
        assertTrue(run().contains("Incorrect parameters."));
    }

    @Test
    void existingUserGetsAdminRoleOnce() throws Exception {
        String timeline = makeDatabase("timeline", "");
        assertTrue(run("alice").contains("Successfully assigned Admin role to alice user."));
        // A second run must report the existing grant rather than insert a duplicate link, which
        // the count of 1 then confirms.
        assertTrue(run("alice").contains("User alice already has Admin role."));
        assertEquals(1, count(timeline, "", ADMIN_ROWS, "ROLE_ADMIN", "alice"));
    }

    @Test
    void missingUserIsCreatedWithAdminRole() throws Exception {
        String timeline = makeDatabase("timeline", "");
        assertTrue(run("newname", "add_user_if_missing").contains("Successfully added newname user."));
        assertEquals(1, count(timeline, "", ADMIN_ROWS, "ROLE_ADMIN", "newname"));
    }

    @Test
    void unknownUserWithoutFlagWritesNothing() throws Exception {
        String timeline = makeDatabase("timeline", "");
        assertTrue(run("newname").contains("ERROR: Username not found in database: newname"));
        // The schema is expected to start with two people and two links, so unchanged counts show
        // that nothing was written.
        assertEquals(2, count(timeline, "", "select count(*) from person"));
        assertEquals(2, count(timeline, "", "select count(*) from person_authority"));
    }

    @Test
    void usernameOfStrippedCharactersIsRefused() throws Exception {
        makeDatabase("timeline", "");
        assertTrue(run("'%").contains("ERROR: username cannot be empty."));
    }

    @Test
    void folderWithoutDatabaseFileIsRefused() throws Exception {
        assertTrue(run("alice").contains("database file not found"));
    }

    @Test
    void configurationPropertiesSelectsTheDatabaseItNames() throws Exception {
        String timeline = makeDatabase("timeline", "");
        // The password differs from the timeline database's, so the tool can only open this file
        // with the credentials from the properties file.
        String external = makeDatabase("external", "secret");
        Files.write(folder.resolve("configuration.properties"), Arrays.asList(
                "dataSource.url=jdbc:h2:file:./external;IGNORECASE=TRUE", "dataSource.username=sa",
                "dataSource.password=secret", "dataSource.driverClassName=org.h2.Driver"));
        assertTrue(run("bob").contains("Successfully assigned Admin role to bob user."));
        assertEquals(1, count(external, "secret", ADMIN_ROWS, "ROLE_ADMIN", "bob"));
        // The timeline database must gain no links for authority id 1, showing that only the named
        // database was touched.
        assertEquals(0, count(timeline, "", "select count(*) from person_authority where authority_id = ?", 1));
    }

    @Test
    void databaseThatCannotBeOpenedIsReportedAndNoOtherIsTried() throws Exception {
        String timeline = makeDatabase("timeline", "");
        // The tool refuses a socket lock outright; refusing a file lock depends on its watchdog's timing.
        try (Connection held = DriverManager.getConnection(timeline + ";FILE_LOCK=SOCKET", "sa", "")) {
            assertTrue(run("alice").contains("ERROR: Cannot connect to the database."));
        }
        // Points the tool at an unreachable PostgreSQL port; it must report the failure and not
        // fall back to the timeline file, which the zero count checks.
        Files.write(folder.resolve("configuration.properties"),
                Arrays.asList("dataSource.url=jdbc:postgresql://localhost:1/timeline"));
        assertTrue(run("alice").contains("ERROR: Cannot connect to the database."));
        assertEquals(0, count(timeline, "", ADMIN_ROWS, "ROLE_ADMIN", "alice"));
    }

    @Test
    void withoutAdminAuthorityTheCreatedUserIsNotKept() throws Exception {
        String timeline = makeDatabase("timeline", "");
        try (Connection connection = DriverManager.getConnection(timeline, "sa", "")) {
            // Deleting the ROLE_ADMIN authority makes the grant impossible, so the user the tool
            // has just added must not remain afterwards.
            PreparedStatement delete = connection.prepareStatement("delete from authority where authority = ?");
            delete.setString(1, "ROLE_ADMIN");
            delete.executeUpdate();
        }
        String output = run("newname", "add_user_if_missing");
        assertTrue(output.contains("ERROR: Admin role not found."));
        assertFalse(output.contains("DONE."));
        assertEquals(0, count(timeline, "", "select count(*) from person where username = ?", "newname"));
    }

    /** Builds NAME.h2.db in the folder from the stand-in schema and returns its JDBC URL. */
    private String makeDatabase(String name, String password) throws Exception {
        // The absolute folder path keeps the URL independent of the test JVM's working directory;
        // IGNORECASE matches the setting used in the properties file.
        String url = "jdbc:h2:file:" + folder.resolve(name) + ";IGNORECASE=TRUE";
        // The script path is relative to the test process's working directory; passing false stops
        // at the first failing statement with an exception.
        RunScript.execute(url, "sa", password, "stubs/timeline-schema.sql", null, false);
        return url;
    }

    /**
     * Binds parameters in order starting at index 1 and returns the first column of the first row,
     * so the query must return one row. Closing the connection releases the file before the tool
     * runs again.
     */
    private static long count(String url, String password, String sql, Object... params) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "sa", password)) {
            PreparedStatement query = connection.prepareStatement(sql);
            for (int i = 0; i < params.length; i++) {
                query.setObject(i + 1, params[i]);
            }
            ResultSet rs = query.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), AdminAccessRestore.class.getName()));
        command.addAll(Arrays.asList(args));
        // The working directory lets the tool find the database and properties file by relative
        // path; stderr is merged so error messages are captured too.
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        try (Scanner scanner = new Scanner(process.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole stream as one token, giving an empty string when
            // there is no output. Reading to the end before waitFor keeps the child from blocking
            // on a full pipe.
            String output = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            // Error cases are still expected to exit with 0, and the output becomes the failure
            // message if they do not.
            assertEquals(0, process.waitFor(), output);
            return output;
        }
    }
}
