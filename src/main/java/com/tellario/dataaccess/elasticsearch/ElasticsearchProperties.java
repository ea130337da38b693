package com.tellario.dataaccess.elasticsearch;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from spring.elasticsearch; the password is encrypted and decrypted with passkey.
 */
@Data
@ConfigurationProperties(prefix = "spring.elasticsearch")
public class ElasticsearchProperties {

    private String host;
    private int port;
    private String protocol;
    private String user;
    private String password;
    private String passkey;

}
