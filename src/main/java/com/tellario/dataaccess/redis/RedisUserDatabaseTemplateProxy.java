/*
 * Gives each account id its own StringRedisTemplate bound to a separate Redis logical database.
 * The database index is a field in the hash saas:redis:alldatabases in database 0, read through
 * the root template. An account without an index gets one more than the highest index stored, and
 * that index is written back. Built templates are cached in a static map guarded by synchronizing
 * on that map, so proxy instances for the same account share one template.
 */
package com.tellario.dataaccess.redis;

import com.tellario.core.IkonApplication;
import com.tellario.core.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;

public class RedisUserDatabaseTemplateProxy {

    private static Log log = IkonApplication.getInstance().getLog();

    private String allDatabasesKey = "saas:redis:alldatabases";
    /**
     * Shared by every instance and keyed by account id. Entries are never removed.
     */
    private static Map<String, StringRedisTemplate> redisTemplateMap = new HashMap<>();

    private String accountId;

    public RedisUserDatabaseTemplateProxy(String accountId) {
        this.accountId = accountId;
    }

    public StringRedisTemplate get() throws Exception {
        synchronized (redisTemplateMap) {

            // The bean is looked up on every call, even on a cache hit. The accessor must already
            // have started for its root template to exist.
            RedisTemplateAccessor redisTemplateAccessor = (RedisTemplateAccessor) IkonApplication.getInstance().getBean("redisTemplateAccessor");
            RedisProperties redisProperties = redisTemplateAccessor.getRedisProperties();

            if (redisTemplateMap.containsKey(accountId)) {
                IkonApplication.getInstance().getLog().debug("User redis template already initialized");
                return redisTemplateMap.get(accountId);
            }

            StringRedisTemplate rootStringRedisTemplate = redisTemplateAccessor.getRootStringRedisTemplate();
            int db = -1;
            // Values in the hash are decimal strings, so an entry that is not numeric makes
            // parseInt throw.
            Object databaseIndex = rootStringRedisTemplate.opsForHash().get(allDatabasesKey, accountId);
            if (databaseIndex != null) {
                db = Integer.parseInt(databaseIndex.toString());
                log.debug(CommonUtils.strcat("User redis database index exists : ", db));
            } else {
                // Allocate the next database index after the highest one in use
                int maxDbIndex = 0;
                try (Cursor<Map.Entry<Object, Object>> cursor = rootStringRedisTemplate.opsForHash().scan(allDatabasesKey, ScanOptions.scanOptions().count(5).build())) {
                    while (cursor.hasNext()) {
                        Map.Entry<Object, Object> entry = cursor.next();
                        int dbIndex = Integer.parseInt(entry.getValue().toString());
                        if (dbIndex > maxDbIndex) {
                            maxDbIndex = dbIndex;
                        }
                    }
                }
                maxDbIndex++;
                db = maxDbIndex;
                rootStringRedisTemplate.opsForHash().put(allDatabasesKey, accountId, CommonUtils.strcat("", db));
                log.debug(CommonUtils.strcat("New user redis database index : ", db));
            }

            RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration(redisProperties.getHost(), redisProperties.getPort());
            redisStandaloneConfiguration.setDatabase(db);
            redisStandaloneConfiguration.setPassword(redisProperties.getPassword());

            GenericObjectPoolConfig<Object> poolConfig = new GenericObjectPoolConfig<>();
            // Per-account pools hold at most 50 connections. Validation on borrow, on return and
            // in the factory checks each connection before use.
            poolConfig.setMaxTotal(50);
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestOnReturn(true);
            LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(redisStandaloneConfiguration, LettucePoolingClientConfiguration.builder().poolConfig(poolConfig).build());
            connectionFactory.setValidateConnection(true);
            connectionFactory.afterPropertiesSet();

            StringRedisTemplate userDatabaseStringRedisTemplate = new StringRedisTemplate();
            userDatabaseStringRedisTemplate.setConnectionFactory(connectionFactory);
            userDatabaseStringRedisTemplate.afterPropertiesSet();

            // A template is cached only after it is fully built. If an earlier step throws, the
            // next call rebuilds it and reuses any index already written to the hash.
            redisTemplateMap.put(accountId, userDatabaseStringRedisTemplate);
            return userDatabaseStringRedisTemplate;
        }
    }
}
