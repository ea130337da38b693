/*
 * Tests the SQL templates against a running MySQL database and Redis. McsJdbcTemplate records each
 * table an account creates, upper-cased, in the set saas:mcs:<account> and in the hash
 * saas:mcs:alltables. It lets the owner query with positional or named parameters and refuses
 * another account's reads, creates, copies and drops with one message. Dropping a table removes
 * both records. McsJdbcTemplateLegacy and IkonJdbcTemplate run the same kinds of calls with no
 * such checks. IkonHikariDataSource refuses a password that its passkey cannot decrypt.
 */
package com.tellario.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellario.dataaccess.mcs.McsJdbcTemplate;
import com.tellario.dataaccess.mcs.McsJdbcTemplateLegacy;
import com.tellario.dataaccess.mysql.IkonJdbcTemplate;
import com.tellario.dataaccess.redis.RedisTemplateAccessor;
import com.tellario.example.ExampleApplication;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = ExampleApplication.class)
class SqlTest {

    private static final String OWNER = "dataaccess-test-owner";
    private static final String OTHER = "dataaccess-test-other";

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private RedisTemplateAccessor redisTemplateAccessor;
    @Autowired
    private Environment environment;

    @Test
    void mcsTemplateRunsSqlOnlyOnTheAccountsOwnTables() throws Exception {
        StringRedisTemplate root = redisTemplateAccessor.getRootStringRedisTemplate();
        McsJdbcTemplate owner = new McsJdbcTemplate(jdbcTemplate, OWNER, root);
        McsJdbcTemplate other = new McsJdbcTemplate(jdbcTemplate, OTHER, root);
        try {
            // Creating a table registers it to the owner: a member of the owner's set, and an
            // owner entry in the shared hash, both upper-case.
            owner.update("CREATE TABLE mcs_test (ID INT PRIMARY KEY, NAME VARCHAR(20))");
            assertTrue(root.opsForSet().isMember("saas:mcs:" + OWNER, "MCS_TEST"));
            assertEquals(OWNER, root.opsForHash().get("saas:mcs:alltables", "MCS_TEST"));

            owner.update("INSERT INTO mcs_test VALUES (1, 'one'), (2, 'two')");
            // Positional ? parameters are passed as varargs.
            assertEquals("two", owner.queryForMap("SELECT NAME FROM mcs_test WHERE ID = ?", 2).get("NAME"));
            assertEquals(2, owner.queryForList("SELECT * FROM mcs_test WHERE ID > ?", 0).size());
            // Named :name parameters are passed as a Map, through the same method names.
            assertEquals("one", owner.queryForMap("SELECT NAME FROM mcs_test WHERE ID = :id", Map.of("id", 1)).get("NAME"));
            assertEquals(1, owner.queryForList("SELECT * FROM mcs_test WHERE NAME = :name", Map.of("name", "two")).size());
            // CREATE ... AS SELECT reads a registered table and also registers the new one to the
            // same owner.
            owner.update("CREATE TABLE mcs_copy AS SELECT * FROM mcs_test");
            assertEquals(OWNER, root.opsForHash().get("saas:mcs:alltables", "MCS_COPY"));
            assertEquals(2, owner.queryForList("SELECT * FROM mcs_copy").size());
            owner.update("DROP TABLE mcs_copy");

            // Each statement touches MCS_TEST, which belongs to OWNER, so all four fail with the
            // same message naming that table.
            for (Executable refused : new Executable[] {
                    () -> other.queryForList("SELECT * FROM mcs_test"),
                    () -> other.update("CREATE TABLE mcs_test (ID INT)"),
                    () -> other.update("CREATE TABLE stolen AS SELECT * FROM mcs_test"),
                    () -> other.update("DROP TABLE mcs_test")}) {
                assertEquals("Unauthorized access to table/index/columnfamily MCS_TEST", assertThrows(RuntimeException.class, refused).getMessage());
            }
            // Unparseable SQL fails before it runs, and the message quotes the statement.
            assertEquals("Error in parsing query not a query", assertThrows(Exception.class, () -> owner.update("not a query")).getMessage());
            // loadData refuses a DELETE statement.
            assertEquals("Operation not allowed", assertThrows(RuntimeException.class, () -> owner.loadData("mcs_test", "DELETE FROM mcs_test")).getMessage());

            // Dropping the table unregisters it from both the set and the hash.
            owner.update("DROP TABLE mcs_test");
            assertFalse(root.opsForSet().isMember("saas:mcs:" + OWNER, "MCS_TEST"));
            assertNull(root.opsForHash().get("saas:mcs:alltables", "MCS_TEST"));
        } finally {
            // Cleanup runs straight through the plain JdbcTemplate, so it works whatever state the
            // registry is in.
            jdbcTemplate.execute("DROP TABLE IF EXISTS mcs_test, mcs_copy, stolen");
            root.delete("saas:mcs:" + OWNER);
            // The registry entries are removed as well, in case the test stopped before its own
            // drop.
            root.opsForHash().delete("saas:mcs:alltables", "MCS_TEST");
        }
    }

    @Test
    void legacyAndPlainTemplatesRunSqlWithoutChecks() throws Exception {
        // Neither template is given a Redis template, so there is no registry to consult, and
        // OTHER creates and reads freely.
        McsJdbcTemplateLegacy legacy = new McsJdbcTemplateLegacy(jdbcTemplate, OTHER);
        IkonJdbcTemplate plain = new IkonJdbcTemplate(jdbcTemplate, OTHER);
        legacy.update("CREATE TABLE plain_test (ID INT, NAME VARCHAR(20))");
        try {
            assertEquals(1, plain.update("INSERT INTO plain_test VALUES (?, ?)", 1, "one"));
            // Legacy loadData runs an INSERT, unlike the refused DELETE above.
            legacy.loadData("plain_test", "INSERT INTO plain_test VALUES (2, 'two')");
            assertEquals("one", legacy.queryForMap("SELECT NAME FROM plain_test WHERE ID = ?", 1).get("NAME"));
            assertEquals("two", legacy.queryForMap("SELECT NAME FROM plain_test WHERE ID = :id", Map.of("id", 2)).get("NAME"));
            assertEquals(2, legacy.queryForList("SELECT * FROM plain_test WHERE ID > ?", 0).size());
            assertEquals(1, legacy.queryForList("SELECT * FROM plain_test WHERE ID = :id", Map.of("id", 1)).size());
            assertEquals("two", plain.queryForMap("SELECT NAME FROM plain_test WHERE ID = ?", 2).get("NAME"));
            assertEquals("one", plain.queryForMap("SELECT NAME FROM plain_test WHERE ID = :id", Map.of("id", 1)).get("NAME"));
            assertEquals(2, plain.queryForList("SELECT * FROM plain_test WHERE ID > ?", 0).size());
            assertEquals(1, plain.queryForList("SELECT * FROM plain_test WHERE ID = :id", Map.of("id", 2)).size());
        } finally {
            // The table is dropped through the legacy template whatever the outcome.
            legacy.update("DROP TABLE plain_test");
        }
    }

    @Test
    void hikariDataSourceConnectsWithTheDecryptedPasswordOnly() {
        // The shared data source connected as the configured user, which shows that the configured
        // passkey decrypted the password.
        assertEquals("dataaccess@%", jdbcTemplate.queryForObject("SELECT CURRENT_USER()", String.class));
        IkonHikariDataSource dataSource = new IkonHikariDataSource();
        // The passkey has to be set before the password, because setPassword decrypts with it.
        // With a wrong passkey the decryption throws right there.
        dataSource.setPasskey("wrong-passkey");
        assertThrows(RuntimeException.class, () -> dataSource.setPassword(environment.getProperty("spring.datasource.password")));
    }
}
