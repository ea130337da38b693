/*
 * Connects the application to Redis database 0 and routes keyspace events for ticket keys to
 * registered callbacks. On start it builds a pooled Lettuce factory, a StringRedisTemplate on it,
 * and a listener container subscribed to ticketspace:ticket:* key events in every database. The
 * nested KeyListener takes the ticket id from each event's channel and passes it to the expiry or
 * the add/update callbacks, chosen by the event name. Events reach it only if the Redis server has
 * keyspace notifications enabled.
 */
package com.tellario.dataaccess.redis;

import com.tellario.core.IkonApplication;
import com.tellario.core.control.Control;
import com.tellario.core.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettucePoolingClientConfiguration;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
@EnableConfigurationProperties(RedisProperties.class)
public class RedisTemplateAccessor extends Control {

    @Getter
    @Autowired
    private RedisProperties redisProperties;
    @Getter
    private StringRedisTemplate rootStringRedisTemplate;
    /**
     * Created with the accessor, so callbacks can be added before start runs. Each add method only
     * appends to one of its lists.
     */
    private KeyListener keyListener = new KeyListener();
    private RedisMessageListenerContainer redisMessageListenerContainer;

    /**
     * Duplicates are kept, so a listener added twice is notified twice per event.
     */
    public void addTicketExpiryListener(TicketExpiryListener ticketExpiryListener) {
        keyListener.ticketExpiryListeners.add(ticketExpiryListener);
    }

    public void addTicketAddUpdateListener(TicketAddUpdateListener ticketAddUpdateListener) {
        keyListener.ticketAddUpdateListeners.add(ticketAddUpdateListener);
    }

    @Override
    protected void start() throws Exception {

        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration(redisProperties.getHost(), redisProperties.getPort());
        // The root template is pinned to database 0. RedisUserDatabaseTemplateProxy reads and
        // writes the account-to-database hash through it.
        redisStandaloneConfiguration.setDatabase(0);
        redisStandaloneConfiguration.setPassword(redisProperties.getPassword());

        GenericObjectPoolConfig<Object> poolConfig = new GenericObjectPoolConfig<>();
        // Max total and max idle take the same value, so no pooled connection is closed merely for
        // being idle beyond a smaller limit.
        poolConfig.setMaxTotal(redisProperties.getRootConnectionPool());
        poolConfig.setMaxIdle(redisProperties.getRootConnectionPool());

        LettuceConnectionFactory rootConnectionFactory = new LettuceConnectionFactory(redisStandaloneConfiguration, LettucePoolingClientConfiguration.builder().poolConfig(poolConfig).build());
        // The factory is built by hand rather than as a Spring bean, so it must be initialised
        // here before the template or container can get connections from it.
        rootConnectionFactory.afterPropertiesSet();

        rootStringRedisTemplate = new StringRedisTemplate();
        rootStringRedisTemplate.setConnectionFactory(rootConnectionFactory);
        rootStringRedisTemplate.afterPropertiesSet();

        redisMessageListenerContainer = new RedisMessageListenerContainer();
        redisMessageListenerContainer.setConnectionFactory(rootConnectionFactory);
        redisMessageListenerContainer.afterPropertiesSet();
        // The container is started before the pattern is registered. It accepts listeners added
        // after it has started.
        redisMessageListenerContainer.start();

        // Keyspace notifications for ticket keys in any database
        redisMessageListenerContainer.addMessageListener(keyListener, new PatternTopic("__keyspace@*__:ticketspace:ticket:*"));
    }

    /**
     * The container stops first, so no callback is still using a connection when the factory is
     * destroyed. The cast holds because start set a LettuceConnectionFactory on the template.
     */
    @Override
    protected void stop() throws Exception {
        redisMessageListenerContainer.stop();
        ((LettuceConnectionFactory) rootStringRedisTemplate.getConnectionFactory()).destroy();
    }

    private static class KeyListener implements MessageListener {

        private List<TicketExpiryListener> ticketExpiryListeners = new ArrayList<>();
        private List<TicketAddUpdateListener> ticketAddUpdateListeners = new ArrayList<>();

        @Override
        public void onMessage(Message message, byte[] pattern) {

            // For the channel "__keyspace@3__:ticketspace:ticket:abc", the ticket is "abc". Only
            // the text after the last colon is kept.
            String key = new String(message.getChannel());
            String ticket = key.substring(key.lastIndexOf(":") + 1);
            // The message body is the name of the event that touched the key, such as "expired",
            // "del", "expire" or "hset".
            String eventType = new String(message.getBody());
            // A TTL running out and an explicit delete are both reported as expiry.
            if (eventType.equals("expired") || eventType.equals("del")) {
                for (TicketExpiryListener ticketExpiryListener : ticketExpiryListeners) {
                    // Each callback's failure is caught and logged at debug, so the rest of the
                    // callbacks still run.
                    try {
                        ticketExpiryListener.notify(ticket);
                    } catch (Throwable t) {
                        IkonApplication.getInstance().getLog().debug(CommonUtils.strcat("Error in notifying ticket expiry listener ", t));
                    }
                }
            }

            // Setting a TTL and writing a hash field both count as an add or update. No event name
            // falls in both groups.
            if (eventType.equals("expire") || eventType.equals("hset")) {
                for (TicketAddUpdateListener ticketAddUpdateListener : ticketAddUpdateListeners) {
                    try {
                        ticketAddUpdateListener.notifyAddUpdate(ticket);
                    } catch (Throwable t) {
                        IkonApplication.getInstance().getLog().debug(CommonUtils.strcat("Error in notifying ticket add update listener ", t));
                    }
                }
            }
        }
    }
}
