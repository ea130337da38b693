/*
 * Registers a DataSource whose password is decrypted with the configured passkey. main then takes
 * one account through each store in turn. It takes and releases a lock, then creates, fills, reads
 * and drops an SQL table. It grants, writes, searches, deletes and ungrants an index. Finally it
 * writes a value to the account's Redis database and a document to its process database, and both
 * of these last two are left in place. The context closes when main returns.
 */
package com.tellario.example;

import com.tellario.dataaccess.DistributedLock;
import com.tellario.dataaccess.IdentityMapper;
import com.tellario.dataaccess.IkonHikariDataSource;
import com.tellario.dataaccess.elasticsearch.ElasticsearchClientAccessor;
import com.tellario.dataaccess.mcs.McsJdbcTemplate;
import com.tellario.dataaccess.mongodb.MongoDatabaseAccessor;
import com.tellario.dataaccess.redis.RedisTemplateAccessor;
import com.tellario.dataaccess.redis.RedisUserDatabaseTemplateProxy;
import com.mongodb.client.MongoDatabase;

import javax.sql.DataSource;

import org.bson.Document;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.elasticsearch.client.elc.NativeQuery;
import org.springframework.data.elasticsearch.core.query.IndexQueryBuilder;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A program of the back end that loads the library through its auto-configuration. Its main shows
 * what the library does for an account id and a table name:
 * java ExampleApplication <account> <table>.
 */
@SpringBootApplication
public class ExampleApplication {

    @Bean
    public DataSource dataSource(Environment environment) {
        // The passkey is set first because setPassword decrypts with it, and a wrong passkey makes
        // that call throw.
        IkonHikariDataSource dataSource = new IkonHikariDataSource();
        dataSource.setPasskey(environment.getProperty("spring.datasource.passkey"));
        dataSource.setJdbcUrl(environment.getProperty("spring.datasource.url"));
        dataSource.setUsername(environment.getProperty("spring.datasource.username"));
        dataSource.setPassword(environment.getProperty("spring.datasource.password"));
        return dataSource;
    }

    public static void main(String[] args) throws Exception {
        // Both arguments are required. With fewer, indexing into args throws before Spring starts.
        String account = args[0];
        String table = args[1];
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            StringRedisTemplate root = context.getBean(RedisTemplateAccessor.class).getRootStringRedisTemplate();

            DistributedLock distributedLock = context.getBean(DistributedLock.class);
            // The returned token is what releaseLock needs to free this lock.
            String token = distributedLock.getLock("example:" + account);
            System.out.println("lock taken, token " + token);
            distributedLock.releaseLock(token);
            System.out.println("lock released");

            McsJdbcTemplate mcs = new McsJdbcTemplate(context.getBean(JdbcTemplate.class), account, root);
            // Creating the table through McsJdbcTemplate records the account as its owner, which
            // is what allows the insert, select and drop that follow.
            mcs.update("CREATE TABLE " + table + " (ID INT PRIMARY KEY, NAME VARCHAR(50))");
            mcs.update("INSERT INTO " + table + " VALUES (1, 'first'), (2, 'second')");
            System.out.println("rows of " + table + ": " + mcs.queryForList("SELECT * FROM " + table + " WHERE ID >= ?", 1));
            mcs.update("DROP TABLE " + table);

            // The index name is the table name in lower case, while its entry in the grant set is
            // upper-case.
            String index = table.toLowerCase();
            root.opsForSet().add("saas:elasticsearch:" + account, index.toUpperCase());
            // "elasticsearch" goes with the saas:elasticsearch: set written just above.
            ElasticsearchClientAccessor.EsClient es = context.getBean(ElasticsearchClientAccessor.class).getEsClient("elasticsearch", account, root);
            es.index(new IndexQueryBuilder().withId("1").withObject(new Note("1", "hello from " + account)).withIndex(index).build());
            NativeQuery query = NativeQuery.builder().withQuery(q -> q.match(m -> m.field("text").query("hello"))).build();
            System.out.println("found in " + index + ": " + es.search(index, query, Note.class).getSearchHits());
            es.deleteIndex(index);
            // The grant is withdrawn after the index is deleted, which leaves the set as it was
            // before.
            root.opsForSet().remove("saas:elasticsearch:" + account, index.toUpperCase());

            // The proxy gives the account its own Redis database index, reusing an index already
            // recorded for it.
            StringRedisTemplate own = new RedisUserDatabaseTemplateProxy(account).get();
            own.opsForValue().set("example", "kept for " + account);
            System.out.println("own Redis database: " + own.opsForValue().get("example"));

            MongoDatabase database = context.getBean(MongoDatabaseAccessor.class).getProcessDatabaseTemplate(IdentityMapper.mapAccountIdToProcessDatabase(account));
            Document written = new Document("account", account).append("table", table);
            database.getCollection("example").insertOne(written);
            // insertOne adds an _id to a document that has none, so the document can be found
            // again by that generated id.
            System.out.println("process database " + database.getName() + ": " + database.getCollection("example").find(new Document("_id", written.get("_id"))).first().toJson());
        }
    }
}
