/*
 * Integration tests against running Elasticsearch and Redis servers. The first test gets an
 * EsClient for one account whose allowed indices are listed in the Redis set saas:es:<account>. It
 * indexes, reads, updates, searches, scrolls, counts and deletes in notes, checks the refusals for
 * an ungranted index and for an empty bulk request, and then deletes the index. The second test
 * builds a small context of its own that imports only ElasticsearchConfig. With the right passkey
 * it works against port 9201, and with a wrong passkey startup fails with BadPaddingException as
 * its deepest cause.
 */
package com.tellario.dataaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tellario.dataaccess.elasticsearch.ElasticsearchClientAccessor;
import com.tellario.dataaccess.elasticsearch.ElasticsearchConfig;
import com.tellario.dataaccess.elasticsearch.ElasticsearchProperties;
import com.tellario.dataaccess.redis.RedisTemplateAccessor;
import com.tellario.example.ExampleApplication;
import com.tellario.example.Note;

import co.elastic.clients.elasticsearch._types.query_dsl.Query;

import java.util.List;
import java.util.function.Function;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.elasticsearch.client.elc.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.client.elc.NativeQuery;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchScrollHits;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.DeleteQuery;
import org.springframework.data.elasticsearch.core.query.IndexQuery;
import org.springframework.data.elasticsearch.core.query.IndexQueryBuilder;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = ExampleApplication.class)
class ElasticsearchTest {

    private static final String ACCOUNT = "dataaccess-test-es";

    @Autowired
    private ElasticsearchClientAccessor elasticsearchClientAccessor;
    @Autowired
    private RedisTemplateAccessor redisTemplateAccessor;

    @Test
    void esClientWorksOnTheAccountsOwnIndicesOnly() {
        StringRedisTemplate root = redisTemplateAccessor.getRootStringRedisTemplate();
        // Grants the account the notes index. The name is stored upper-cased, and the refusal
        // message further down shows index names in the same form.
        root.opsForSet().add("saas:es:" + ACCOUNT, "NOTES");
        // The "es" passed here goes with the saas:es: key above, just as ExampleApplication pairs
        // "elasticsearch" with saas:elasticsearch:.
        ElasticsearchClientAccessor.EsClient es = elasticsearchClientAccessor.getEsClient("es", ACCOUNT, root);
        try {
            es.index(note("1", "red apple"));
            // bulkIndex returns one entry per indexed query, so two queries give a size of 2.
            assertEquals(2, es.bulkIndex(List.of(note("2", "green apple"), note("3", "red cherry"))).size());
            assertEquals("red apple", es.get("1", "notes", Note.class).getText());
            // get(1) is the item for the second requested id, which is "3" (red cherry).
            assertEquals("red cherry", es.mget(org.springframework.data.elasticsearch.core.query.Query.multiGetQuery(List.of("1", "3")), Note.class).get(1).getItem().getText());
            // The list form leaves out missing ids: "9" was never indexed, so only note 2 comes
            // back.
            assertEquals(List.of(new Note("2", "green apple")), es.mget(List.of("2", "9"), "notes", Note.class));
            assertTrue(es.exists("3", "notes", Note.class));
            assertFalse(es.exists("9", "notes"));

            es.update("notes", new Note("1", "yellow apple"));
            assertEquals("yellow apple", es.get("1", "notes", Note.class).getText());
            // After the update, note 1 reads yellow apple. A match on apple therefore finds 1 and
            // 2, and cherry note 3 is not a hit.
            assertEquals(List.of("1", "2"), ids(es.search("notes", query(q -> q.match(m -> m.field("text").query("apple"))), Note.class).getSearchHits()));
            // msearch returns one hit list per query, in query order: the term cherry gives [3],
            // and the ids query gives [2, 3].
            assertEquals(List.of(List.of("3"), List.of("2", "3")), es.msearch("notes", List.of(
                    query(q -> q.term(t -> t.field("text").value("cherry"))),
                    query(q -> q.ids(i -> i.values("2", "3")))), Note.class).stream().map(hits -> ids(hits.getSearchHits())).toList());

            NativeQuery pageOfTwo = NativeQuery.builder().withQuery(q -> q.matchAll(m -> m)).withPageable(PageRequest.of(0, 2)).build();
            // A page size of 2 with a 60000 ms keep-alive: the first page holds 1 and 2, and the
            // following scroll call holds the remaining 3.
            SearchScrollHits<Note> first = es.scrollStart("notes", pageOfTwo, 60000, Note.class);
            assertEquals(List.of("1", "2"), ids(first.getSearchHits()));
            SearchScrollHits<Note> next = es.scroll("notes", first.getScrollId(), 60000, Note.class);
            assertEquals(List.of("3"), ids(next.getSearchHits()));
            // The two scroll ids are cleared through both overloads, once as a single id and once
            // as a list.
            es.clearScroll(next.getScrollId());
            es.clearScroll(List.of(first.getScrollId()));

            // Only note 3, red cherry, has red without apple, because note 1 now reads yellow
            // apple. So count and delete both give 1, and two notes remain afterwards.
            NativeQuery redButNotApple = query(q -> q.bool(b -> b
                    .must(m -> m.queryString(s -> s.fields("text").query("red")))
                    .mustNot(m -> m.match(t -> t.field("text").query("apple")))));
            assertEquals(1, es.count("notes", redButNotApple, Note.class));
            assertEquals(1, es.delete("notes", DeleteQuery.builder(redButNotApple).build()).getDeleted());
            assertEquals(2, es.count("notes", query(q -> q.matchAll(m -> m)), Note.class));

            // The refused index is named upper-cased in the message, matching the form used in the
            // grant set.
            assertEquals("Unauthorized access to table/index/columnfamily OTHER-NOTES",
                    assertThrows(RuntimeException.class, () -> es.get("1", "other-notes", Note.class)).getMessage());
            // An empty list carries no index that could be checked against the grant, so it is
            // refused instead of doing nothing.
            assertEquals("Unauthorized access. Index must be specified",
                    assertThrows(RuntimeException.class, () -> es.bulkIndex(List.of())).getMessage());

            // performGetRequest reports whether the index exists: true before deleteIndex and
            // false after it.
            assertTrue(es.performGetRequest("notes"));
            assertTrue(es.deleteIndex("notes"));
            assertFalse(es.performGetRequest("notes"));
        } finally {
            // Removes the grant set whatever the outcome of the assertions.
            root.delete("saas:es:" + ACCOUNT);
        }
    }

    @Test
    void elasticsearchConfigTalksHttpsWithTheDecryptedPassword() {
        // With the right passkey the configured password is decrypted, so the template can save,
        // read and delete on port 9201. Closing the context ends the client.
        try (ConfigurableApplicationContext context = httpsClient("--spring.elasticsearch.passkey=test-passkey")) {
            ElasticsearchTemplate template = context.getBean(ElasticsearchTemplate.class);
            template.save(new Note("1", "over https"), IndexCoordinates.of("https-notes"));
            assertEquals("over https", template.get("1", Note.class, IndexCoordinates.of("https-notes")).getText());
            assertTrue(template.indexOps(IndexCoordinates.of("https-notes")).delete());
        }
        // The failure happens while the context is being built, and Spring wraps it, so the
        // assertion looks at the most specific cause rather than the thrown exception.
        Exception wrongPasskey = assertThrows(Exception.class, () -> httpsClient("--spring.elasticsearch.passkey=wrong-passkey"));
        assertInstanceOf(BadPaddingException.class, NestedExceptionUtils.getMostSpecificCause(wrongPasskey));
    }

    private static ConfigurableApplicationContext httpsClient(String passkey) {
        // A non-web context built from HttpsClient. The command-line port and passkey take
        // precedence over the same properties in the application's configuration.
        return new SpringApplicationBuilder(HttpsClient.class).web(WebApplicationType.NONE).run("--spring.elasticsearch.port=9201", passkey);
    }

    /**
     * The document id and the Note's own id are the same, so hit ids and stored objects agree in
     * the assertions.
     */
    private static IndexQuery note(String id, String text) {
        return new IndexQueryBuilder().withId(id).withObject(new Note(id, text)).withIndex("notes").build();
    }

    private static NativeQuery query(Function<Query.Builder, co.elastic.clients.util.ObjectBuilder<Query>> query) {
        return NativeQuery.builder().withQuery(query).build();
    }

    /**
     * Keeps the hit order, because the assertions compare these ids as ordered lists.
     */
    private static List<String> ids(List<SearchHit<Note>> hits) {
        return hits.stream().map(SearchHit::getId).toList();
    }

    /**
     * A caller that imports ElasticsearchConfig and nothing of the auto-configuration.
     */
    @Configuration
    @EnableConfigurationProperties(ElasticsearchProperties.class)
    @Import(ElasticsearchConfig.class)
    static class HttpsClient {
    }
}
