/*
 * Acquires and releases named locks in Redis by running two Lua scripts, read from the classpath,
 * through the root StringRedisTemplate. Injecting the accessor loads both scripts, so it must
 * happen before any lock call. The Redis template is fetched lazily on first use and then kept in
 * a field. tryGetLock makes a new random token for each attempt and returns it on success, getLock
 * makes one attempt and throws on failure, and releaseLock hands a token to the unlock script.
 */
package com.tellario.dataaccess;

import com.tellario.dataaccess.redis.RedisTemplateAccessor;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;

@Component
public class DistributedLock {

    private RedisTemplateAccessor redisTemplateAccessor;
    private StringRedisTemplate rootStringRedisTemplate;
    /**
     * Script source text read as UTF-8 at injection time; a new DefaultRedisScript is built from
     * it on every call.
     */
    private String lockScript;
    private String unlockScript;

    @Autowired
    public void setRedisTemplateAccessor(RedisTemplateAccessor redisTemplateAccessor) throws Exception {
        this.redisTemplateAccessor = redisTemplateAccessor;

        InputStream inputStream = getClass().getClassLoader().getResourceAsStream("lock.lua");
        lockScript = IOUtils.toString(inputStream, "UTF-8");
        inputStream.close();
        inputStream = getClass().getClassLoader().getResourceAsStream("unlock.lua");
        unlockScript = IOUtils.toString(inputStream, "UTF-8");
        inputStream.close();
    }
    /**
     * retryCount 0 becomes -1 after the first failure, so exactly one attempt is made before the
     * exception.
     */
    public String getLock(String lock) throws Exception {
        String lockToken = tryGetLock(lock, 0, 0);
        if (lockToken == null) {
            throw new RuntimeException("Lock is already acquired");
        }
        return lockToken;
    }
    public String tryGetLock(String lock, int retryCount, int retryInterval) throws Exception {

        if (rootStringRedisTemplate == null) {
            rootStringRedisTemplate = redisTemplateAccessor.getRootStringRedisTemplate();
        }
        String lockToken = UUID.randomUUID().toString();

        DefaultRedisScript<String> script = new DefaultRedisScript<>(lockScript, String.class);
        // The keys passed are the lock name, then the token; only the exact result string SUCCESS
        // counts as acquired.
        String result = rootStringRedisTemplate.execute(script, Arrays.asList(lock, lockToken));

        if (result.equals("SUCCESS")) {
            return lockToken;
        }

        // retryCount counts total attempts. With 3, attempts run at 3, 2 and 1, and null is
        // returned after the third. With 0 or 1 there is a single attempt.
        if (--retryCount > 0) {
            Thread.sleep(retryInterval);
            return tryGetLock(lock, retryCount, retryInterval);
        } else {
            return null;
        }
    }
    /**
     * Only the token is sent as the script's key; the lock name is not passed.
     */
    public void releaseLock(String lockToken) throws Exception {
        DefaultRedisScript<String> script = new DefaultRedisScript<>(unlockScript, String.class);
        if (rootStringRedisTemplate == null) {
            rootStringRedisTemplate = redisTemplateAccessor.getRootStringRedisTemplate();
        }
        rootStringRedisTemplate.execute(script, Arrays.asList(lockToken));
    }

}
