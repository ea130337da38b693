/*
 * Tests MongoDatabaseAccessor against a running MongoDB. An account's process database, named
 * through IdentityMapper, keeps its documents apart from another account's. startSession hands the
 * caller an open server session.
 */
package com.tellario.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellario.dataaccess.mongodb.MongoDatabaseAccessor;
import com.tellario.example.ExampleApplication;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class MongoTest {

    @Autowired
    private MongoDatabaseAccessor mongoDatabaseAccessor;

    @Test
    void eachAccountReadsAndWritesItsOwnProcessDatabase() {
        // Two account ids map to two database names, so a document written in one is not visible
        // in the other.
        MongoDatabase own = mongoDatabaseAccessor.getProcessDatabaseTemplate(IdentityMapper.mapAccountIdToProcessDatabase("dataaccess-test-a"));
        MongoDatabase other = mongoDatabaseAccessor.getProcessDatabaseTemplate(IdentityMapper.mapAccountIdToProcessDatabase("dataaccess-test-b"));
        try {
            own.getCollection("processes").insertOne(new Document("_id", "p1").append("state", "running"));
            assertEquals("running", own.getCollection("processes").find(new Document("_id", "p1")).first().getString("state"));
            // The other account's database has no p1, which shows the two names really are
            // separate databases.
            assertNull(other.getCollection("processes").find(new Document("_id", "p1")).first());
        } finally {
            // Dropping the whole database removes the test data even when an assertion fails. The
            // other database is never written to.
            own.drop();
        }
    }

    @Test
    void startSessionHandsTheCallerAnOpenSession() {
        // The caller owns the session, and try-with-resources closes it.
        try (ClientSession session = mongoDatabaseAccessor.startSession()) {
            assertFalse(session.getServerSession().isClosed());
            // A server session's identifier is a document holding an id field.
            assertTrue(session.getServerSession().getIdentifier().containsKey("id"));
        }
    }
}
