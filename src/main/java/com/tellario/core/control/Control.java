package com.tellario.core.control;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * A bean that Spring starts once it is created and stops when it is destroyed.
 */
public abstract class Control implements InitializingBean, DisposableBean {

    protected abstract void start() throws Exception;

    protected abstract void stop() throws Exception;

    @Override
    public void afterPropertiesSet() throws Exception {
        start();
    }

    @Override
    public void destroy() throws Exception {
        stop();
    }
}
