package com.tellario.example;

import com.tellario.dataaccess.IkonHikariDataSource;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * A program of the back end that loads the library through its auto-configuration.
 */
@SpringBootApplication
public class ExampleApplication {

    @Bean
    public DataSource dataSource(Environment environment) {
        IkonHikariDataSource dataSource = new IkonHikariDataSource();
        dataSource.setPasskey(environment.getProperty("spring.datasource.passkey"));
        dataSource.setJdbcUrl(environment.getProperty("spring.datasource.url"));
        dataSource.setUsername(environment.getProperty("spring.datasource.username"));
        dataSource.setPassword(environment.getProperty("spring.datasource.password"));
        return dataSource;
    }
}
