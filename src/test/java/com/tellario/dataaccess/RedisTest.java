/*
 * Integration tests on a running Redis, covering three things. First, DistributedLock exclusivity
 * and release by token. Second, keyspace listeners for ticket hashes, fired from both the root
 * database and an account's database. Third, per-account databases whose indices are recorded in
 * the hash saas:redis:alldatabases. The PER_CLASS lifecycle lets the AfterAll cleanup be an
 * instance method that uses the injected accessor, and that cleanup removes the test key and the
 * three account entries.
 */
package com.tellario.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellario.dataaccess.redis.RedisTemplateAccessor;
import com.tellario.dataaccess.redis.RedisUserDatabaseTemplateProxy;
import com.tellario.example.ExampleApplication;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = ExampleApplication.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RedisTest {

    private static final String ALL_DATABASES = "saas:redis:alldatabases";
    private static final String ACCOUNT_A = "dataaccess-test-a";
    private static final String ACCOUNT_B = "dataaccess-test-b";
    private static final String ACCOUNT_KNOWN = "dataaccess-test-known";

    @Autowired
    private DistributedLock distributedLock;
    @Autowired
    private RedisTemplateAccessor redisTemplateAccessor;

    @AfterAll
    void removeAccounts() throws Exception {
        // The test key lives in account A's own database, so it is deleted through A's template.
        new RedisUserDatabaseTemplateProxy(ACCOUNT_A).get().delete("dataaccess-test:key");
        redisTemplateAccessor.getRootStringRedisTemplate().opsForHash().delete(ALL_DATABASES, ACCOUNT_A, ACCOUNT_B, ACCOUNT_KNOWN);
    }

    @Test
    void lockIsHeldUntilItsTokenReleasesIt() throws Exception {
        String lock = "dataaccess-test:lock";
        String token = distributedLock.getLock(lock);
        // A second getLock on a lock that is already held fails at once with this message instead
        // of waiting.
        assertEquals("Lock is already acquired", assertThrows(RuntimeException.class, () -> distributedLock.getLock(lock)).getMessage());
        long start = System.nanoTime();
        // Three attempts 50 ms apart give up with null. There are two waits between three
        // attempts, so at least 100 ms must pass.
        assertNull(distributedLock.tryGetLock(lock, 3, 50));
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100), "three attempts, 50 ms apart");

        // The lock is released with the token it was taken with, which frees it to be taken again.
        distributedLock.releaseLock(token);
        String next = distributedLock.getLock(lock);
        // The old token no longer matches once the lock has changed hands, so this release does
        // nothing and getLock still fails.
        distributedLock.releaseLock(token);
        assertThrows(RuntimeException.class, () -> distributedLock.getLock(lock));
        distributedLock.releaseLock(next);
        // Taking and releasing once more shows the correct token freed the lock, and leaves it
        // free for the next run.
        distributedLock.releaseLock(distributedLock.getLock(lock));
    }

    @Test
    void ticketKeyEventsReachEveryListenerInAnyDatabase() throws Exception {
        // Listeners are called away from the test thread, so events are collected in a blocking
        // queue and awaited with timeouts.
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // A throwing listener is registered before each working one, and the working one must
        // still receive every event.
        redisTemplateAccessor.addTicketAddUpdateListener(id -> { throw new IllegalStateException("a failing listener"); });
        redisTemplateAccessor.addTicketAddUpdateListener(id -> events.add("update " + id));
        redisTemplateAccessor.addTicketExpiryListener(id -> { throw new IllegalStateException("a failing listener"); });
        redisTemplateAccessor.addTicketExpiryListener(id -> events.add("expiry " + id));

        StringRedisTemplate root = redisTemplateAccessor.getRootStringRedisTemplate();
        // The accessor subscribes in the background once it has started: wait until events arrive.
        while (events.poll(100, TimeUnit.MILLISECONDS) == null) {
            // Each put raises an update. Polling stops at the first event that arrives and also
            // consumes it.
            root.opsForHash().put("ticketspace:ticket:t-ready", "user", "u0");
        }
        // Deleting the ready key raises its expiry event. The loop below drains any leftover
        // updates until that event appears.
        root.delete("ticketspace:ticket:t-ready");
        // If nothing arrives within 5 s, poll returns null and equals throws, which fails the test
        // instead of hanging.
        for (String event = ""; !event.equals("expiry t-ready"); event = events.poll(5, TimeUnit.SECONDS)) {
        }
        // For t-root, the put and the expire each raise an update, and the delete raises the
        // expiry. This gives the first three expected events.
        root.opsForHash().put("ticketspace:ticket:t-root", "user", "u1");
        root.expire("ticketspace:ticket:t-root", 60, TimeUnit.SECONDS);
        root.delete("ticketspace:ticket:t-root");
        // The same key pattern in an account's own database reaches the same listeners.
        StringRedisTemplate own = new RedisUserDatabaseTemplateProxy(ACCOUNT_A).get();
        own.opsForHash().put("ticketspace:ticket:t-own", "user", "u2");
        // A 50 ms TTL lets Redis expire the key itself, which produces the expiry event for t-own.
        own.expire("ticketspace:ticket:t-own", 50, TimeUnit.MILLISECONDS);

        // Events must come in exactly this order, and each poll waits up to 5 s.
        for (String expected : new String[] {"update t-root", "update t-root", "expiry t-root", "update t-own", "update t-own", "expiry t-own"}) {
            assertEquals(expected, events.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void eachAccountGetsADatabaseOfItsOwn() throws Exception {
        StringRedisTemplate root = redisTemplateAccessor.getRootStringRedisTemplate();
        StringRedisTemplate a = new RedisUserDatabaseTemplateProxy(ACCOUNT_A).get();
        StringRedisTemplate b = new RedisUserDatabaseTemplateProxy(ACCOUNT_B).get();
        // Getting the account's template recorded its database index in the hash under the account
        // id. The two accounts must hold different indices.
        Object indexA = root.opsForHash().get(ALL_DATABASES, ACCOUNT_A);
        assertNotEquals(indexA, root.opsForHash().get(ALL_DATABASES, ACCOUNT_B));
        // The template's connection factory is opened on exactly the recorded index.
        assertEquals(Integer.parseInt(indexA.toString()), ((LettuceConnectionFactory) a.getConnectionFactory()).getDatabase());
        // A new proxy for the same account returns the very same template, and the recorded index
        // stays the same.
        assertSame(a, new RedisUserDatabaseTemplateProxy(ACCOUNT_A).get());
        assertEquals(indexA, root.opsForHash().get(ALL_DATABASES, ACCOUNT_A));

        a.opsForValue().set("dataaccess-test:key", "a's value");
        assertEquals("a's value", a.opsForValue().get("dataaccess-test:key"));
        // B sees nothing of A's key because they are different databases.
        assertNull(b.opsForValue().get("dataaccess-test:key"));

        // An account already present in the hash gets the index stored there, 15 in this case.
        root.opsForHash().put(ALL_DATABASES, ACCOUNT_KNOWN, "15");
        StringRedisTemplate known = new RedisUserDatabaseTemplateProxy(ACCOUNT_KNOWN).get();
        assertEquals(15, ((LettuceConnectionFactory) known.getConnectionFactory()).getDatabase());
    }
}
