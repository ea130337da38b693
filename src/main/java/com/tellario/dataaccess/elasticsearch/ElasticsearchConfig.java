/*
 * Supplies an ElasticsearchTemplate bean built from the same properties as the accessor, with the
 * password decrypted by the passkey and basic credentials for any scope.
 */
package com.tellario.dataaccess.elasticsearch;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.tellario.core.utils.CommonUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.data.elasticsearch.client.elc.ElasticsearchTemplate;

public class ElasticsearchConfig {

    @Autowired
    private ElasticsearchProperties elasticsearchProperties;

    @Bean
    public ElasticsearchTemplate elasticsearchTemplate() throws Exception {

        final BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(elasticsearchProperties.getUser(),
                CommonUtils.decrypt(elasticsearchProperties.getPassword(), elasticsearchProperties.getPasskey())));

        // Unlike the accessor, this fixes the scheme to https and does not read the protocol
        // property.
        RestClientBuilder restClientBuilder = RestClient
                .builder(new HttpHost(elasticsearchProperties.getHost(), elasticsearchProperties.getPort(), "https"))
                .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));

        // The RestClient is not kept in a field, so after this method returns it can be reached
        // only through the template's client.
        RestClient restClient = restClientBuilder.build();

        ElasticsearchTransport transport = new RestClientTransport(restClient, new JacksonJsonpMapper());

        // The transport uses Jackson for JSON mapping, the same as in the accessor.
        return new ElasticsearchTemplate(new ElasticsearchClient(transport));
    }

}
