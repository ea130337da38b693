package com.tellario.core;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Gives library code the log and the beans of the running Spring context. Spring Boot creates it
 * as an auto-configuration, which hands it the context; the instance exists before that.
 */
public class IkonApplication implements ApplicationContextAware {

    private static final IkonApplication instance = new IkonApplication();
    private static ApplicationContext applicationContext;

    private final Log log = LogFactory.getLog(IkonApplication.class);

    public static IkonApplication getInstance() {
        return instance;
    }

    public Log getLog() {
        return log;
    }

    public Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    @Override
    public void setApplicationContext(ApplicationContext context) {
        // A context that is still running keeps serving getBean; a closed one is replaced.
        if (!(applicationContext instanceof ConfigurableApplicationContext running && running.isActive())) {
            applicationContext = context;
        }
    }
}
