/*
 * Binds the spring.data.redis settings. Host, port and password feed the connection factories, and
 * rootConnectionPool sizes the root pool.
 */
package com.tellario.dataaccess.redis;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "spring.data.redis")
public class RedisProperties {

    private String host;
    private int port;
    private char[] password;
    /**
     * Falls back to 0 when the max-active property is absent.
     */
    @Value("${spring.data.redis.lettuce.pool.max-active:0}")
    private int rootConnectionPool;
    @JsonProperty("encryption.passkey:")
    private String passkey;

}
