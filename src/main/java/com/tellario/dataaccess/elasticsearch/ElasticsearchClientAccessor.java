/*
 * Builds one authenticated Elasticsearch client from configured properties and hands out
 * per-account wrappers. Each wrapper checks index names against the account's Redis registrations
 * before delegating to Spring Data's ElasticsearchTemplate. start decrypts the password, builds
 * the low-level RestClient and wraps it in a template, and stop closes that client. getEsClient
 * must be called after start, because it passes the current template to each new EsClient.
 * EsClient inherits the Redis checks from SaasBasedDataAccessor and calls verify at the top of
 * every operation except the two scroll-clearing methods.
 */
package com.tellario.dataaccess.elasticsearch;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.tellario.core.control.Control;
import com.tellario.core.utils.CommonUtils;
import com.tellario.dataaccess.SaasBasedDataAccessor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.data.elasticsearch.client.elc.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.core.IndexedObjectInformation;
import org.springframework.data.elasticsearch.core.MultiGetItem;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.SearchScrollHits;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.ByQueryResponse;
import org.springframework.data.elasticsearch.core.query.DeleteQuery;
import org.springframework.data.elasticsearch.core.query.IndexQuery;
import org.springframework.data.elasticsearch.core.query.Query;
import org.springframework.data.elasticsearch.core.query.UpdateResponse;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
@EnableConfigurationProperties(ElasticsearchProperties.class)
public class ElasticsearchClientAccessor extends Control {

    /**
     * Static, so every instance of this class shares it. stop closes it and sets it to null, which
     * makes a second stop do nothing.
     */
    private static RestClient restClient;
    /**
     * Null until start runs; EsClient instances keep whatever reference they were given.
     */
    private ElasticsearchTemplate elasticsearchTemplate;
    @Autowired
    private ElasticsearchProperties elasticsearchProperties;

    @Override
    protected void start() throws Exception {

        final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The password is stored encrypted and is decrypted with the passkey; the credentials
        // apply to any host and realm.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(elasticsearchProperties.getUser(),
                CommonUtils.decrypt(elasticsearchProperties.getPassword(), elasticsearchProperties.getPasskey())));

        // Host, port and scheme all come from the properties, so plain http is possible here.
        RestClientBuilder builder = RestClient
                .builder(new HttpHost(elasticsearchProperties.getHost(), elasticsearchProperties.getPort(), elasticsearchProperties.getProtocol()))
                .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));

        restClient = builder.build();

        ElasticsearchClient elasticsearchClient = new ElasticsearchClient(new RestClientTransport(restClient, new JacksonJsonpMapper()));
        elasticsearchTemplate = new ElasticsearchTemplate(elasticsearchClient);
    }

    @Override
    protected void stop() throws Exception {
        if (restClient != null) {
            restClient.close();
            restClient = null;
        }
    }

    /**
     * Creates a new wrapper on every call, bound to one account and one database type; nothing is
     * cached.
     */
    public EsClient getEsClient(String dbType, String processAccountId, StringRedisTemplate rootStringRedisTemplate) {
        return new EsClient(dbType, processAccountId, rootStringRedisTemplate, elasticsearchTemplate);
    }

    /**
     * Non-static inner class with a private constructor, so it can only be created through
     * getEsClient on an accessor instance.
     */
    public class EsClient extends SaasBasedDataAccessor {

        private ElasticsearchTemplate elasticsearchTemplate;

        private EsClient(String dbType, String processAccountId, StringRedisTemplate rootStringRedisTemplate, ElasticsearchTemplate elasticsearchTemplate) {
            super(dbType, processAccountId, rootStringRedisTemplate);
            this.elasticsearchTemplate = elasticsearchTemplate;
        }

        /**
         * An empty collection is refused outright. Otherwise each name is upper-cased before the
         * set lookup, so orders is checked as ORDERS, and registrations must be stored in upper
         * case for access to succeed. A null name fails with a NullPointerException.
         */
        private void verify(Collection<String> indices) {
            if (indices.isEmpty()) {
                throw new RuntimeException("Unauthorized access. Index must be specified");
            }

            indices.forEach(index -> checkIfTableExistsInSelfAccount(index.toUpperCase()));
        }

        public String index(IndexQuery indexQuery) {

            // Uses the index named in the query itself, so the check and the write target the same
            // index.
            verify(Arrays.asList(indexQuery.getIndexName()));

            return elasticsearchTemplate.index(indexQuery, IndexCoordinates.of(indexQuery.getIndexName()));
        }
    
        /**
         * Distinct index names are gathered so that each is checked once. An empty list gives an
         * empty set, which verify rejects. All the names are passed together as one set of
         * coordinates.
         */
        public List<IndexedObjectInformation> bulkIndex(List<IndexQuery> indexQueries) {

            Set<String> allIndices = new HashSet<>();
            for (IndexQuery indexQuery : indexQueries) {
                allIndices.add(indexQuery.getIndexName());
            }

            verify(allIndices);

            return elasticsearchTemplate.bulkIndex(indexQueries, IndexCoordinates.of(allIndices.toArray(new String[0])));
        }
    
        public <T> T get(String id, String indexName, Class<T> entityType) {

            verify(Collections.singletonList(indexName));

            return elasticsearchTemplate.get(id, entityType, IndexCoordinates.of(indexName));
        }
    
        public <T> List<MultiGetItem<T>> mget(Query query, Class<T> entityType) {

            // The index comes from the entity class's mapping rather than from the caller, and
            // every name in it is checked.
            IndexCoordinates indexCoordinates = elasticsearchTemplate.getIndexCoordinatesFor(entityType);

            verify(Arrays.asList(indexCoordinates.getIndexNames()));

            return elasticsearchTemplate.multiGet(query, entityType, indexCoordinates);
        }
    
        public <T> List<Object> mget(List<String> ids, String indexName, Class<?> entityType) {

            verify(Collections.singletonList(indexName));

            // Ids that are not found give a null item and are dropped, so the result can be
            // shorter than ids and its positions do not line up with them.
            return elasticsearchTemplate.multiGet(Query.multiGetQuery(ids), entityType, IndexCoordinates.of(indexName))
                    .stream()
                    .map(MultiGetItem::getItem)
                    .filter(i -> i != null)
                    .collect(Collectors.toList());
        }
    
        public boolean exists(String id, String indexName, Class<?> entityType) {

            verify(Collections.singletonList(indexName));

            // Checks one document id, not the index itself; performGetRequest checks the index.
            return elasticsearchTemplate.exists(id, IndexCoordinates.of(indexName));
        }
    
        public boolean exists(String id, String indexName) {

            verify(Collections.singletonList(indexName));

            return elasticsearchTemplate.exists(id, IndexCoordinates.of(indexName));
        }
    
        public <T> UpdateResponse update(String indexName, T entity) {

            verify(Collections.singletonList(indexName));

            return elasticsearchTemplate.update(entity, IndexCoordinates.of(indexName));
        }
    
        public ByQueryResponse delete(String indexName, DeleteQuery deleteQuery) {

            verify(Collections.singletonList(indexName));

            // The delete runs by query inside the one verified index.
            return elasticsearchTemplate.delete(deleteQuery, Object.class, IndexCoordinates.of(indexName));
        }
    
        public <T> SearchHits<T> search(String indexName, Query query, Class<T> entityType) {

            verify(Collections.singletonList(indexName));

            return elasticsearchTemplate.search(query, entityType, IndexCoordinates.of(indexName));
        }

        public <T> List<SearchHits<T>> msearch(String indexName, List<Query> queries, Class<T> entityType) {

            verify(Collections.singletonList(indexName));

            // Every query in the list runs against the same single index, and one SearchHits comes
            // back per query.
            return elasticsearchTemplate.multiSearch(queries, entityType, IndexCoordinates.of(indexName));
        }
    
        public <T> SearchScrollHits<T> scrollStart(String indexName, Query query, long scrollTimeInMillis, Class<T> entityType) {

            verify(Collections.singletonList(indexName));

            return elasticsearchTemplate.searchScrollStart(scrollTimeInMillis, query, entityType, IndexCoordinates.of(indexName));
        }
    
        /**
         * The index name is verified again on every continuation; scrollId comes from the previous
         * page.
         */
        public <T> SearchScrollHits<T> scroll(String indexName, String scrollId, long scrollTimeInMillis, Class<T> entityType) {

            verify(Collections.singletonList(indexName));

            return elasticsearchTemplate.searchScrollContinue(scrollId, scrollTimeInMillis, entityType, IndexCoordinates.of(indexName));
        }
    
        /**
         * No index check here; only the scroll ids are passed to the template.
         */
        public void clearScroll(String scrollId) {
            elasticsearchTemplate.searchScrollClear(scrollId);
        }
    
        public void clearScroll(List<String> scrollIds) {
            elasticsearchTemplate.searchScrollClear(scrollIds);
        }
    
        public <T> long count(String indexName, Query query, Class<T> entityType) {

            verify(Collections.singletonList(indexName));

            return elasticsearchTemplate.count(query, entityType, IndexCoordinates.of(indexName));
        }
    
        public boolean deleteIndex(String indexName) {

            verify(Collections.singletonList(indexName));

            // Removes the whole index; this method leaves the account's Redis registration as it
            // is.
            return elasticsearchTemplate.indexOps(IndexCoordinates.of(indexName)).delete();
        }

        public boolean performGetRequest(String indexName) {
            verify(Collections.singletonList(indexName));
            // Reports whether the index exists. The name must first pass verify, so it must also
            // be registered to this account.
            return elasticsearchTemplate.indexOps(IndexCoordinates.of(indexName)).exists();
        }

    }

}
