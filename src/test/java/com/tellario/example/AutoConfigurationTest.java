/*
 * Starts ExampleApplication as an ordinary SpringApplication rather than a test context. This
 * shows the library's beans are created through its auto-configuration, and that closing the
 * context shuts down their connections.
 */
package com.tellario.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tellario.dataaccess.DistributedLock;
import com.tellario.dataaccess.elasticsearch.ElasticsearchClientAccessor;
import com.tellario.dataaccess.mongodb.MongoDatabaseAccessor;
import com.tellario.dataaccess.redis.RedisTemplateAccessor;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

class AutoConfigurationTest {

    @Test
    void libraryLoadsThroughItsAutoConfigurationAndStopsWithTheContext() {
        // A context this test creates and closes itself, separate from the cached contexts of the
        // @SpringBootTest classes.
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class);
        context.getBean(DistributedLock.class);
        context.getBean(MongoDatabaseAccessor.class);
        StringRedisTemplate root = context.getBean(RedisTemplateAccessor.class).getRootStringRedisTemplate();
        ElasticsearchClientAccessor.EsClient es = context.getBean(ElasticsearchClientAccessor.class).getEsClient("es", "dataaccess-test", root);
        // While the context is open, clearing an unknown scroll id does not throw.
        es.clearScroll("no-such-scroll");
        // The root template works on Redis database 0.
        assertEquals(0, ((LettuceConnectionFactory) root.getConnectionFactory()).getDatabase());
        root.opsForValue().set("dataaccess-test:root", "written");
        // getAndDelete reads the value back and removes it in one call.
        assertEquals("written", root.opsForValue().getAndDelete("dataaccess-test:root"));

        context.close();
        // After close, the root template's connection factory refuses work with
        // IllegalStateException, and the Elasticsearch client fails as well.
        assertThrows(IllegalStateException.class, () -> root.opsForValue().get("dataaccess-test:root"));
        assertThrows(RuntimeException.class, () -> es.clearScroll("no-such-scroll"));
    }
}
