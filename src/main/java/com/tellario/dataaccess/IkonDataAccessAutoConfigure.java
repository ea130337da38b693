package com.tellario.dataaccess;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

/**
 * Registers every component in com.tellario.dataaccess and its subpackages when this
 * auto-configuration loads.
 */
@AutoConfiguration
@ComponentScan(basePackages = {"com.tellario.dataaccess"})
public class IkonDataAccessAutoConfigure {
}
