/*
 * Builds CONFIGURATION:<app name upper-cased>, so "orders" gives "CONFIGURATION:ORDERS"; a null
 * name throws NullPointerException in generateKey.
 */
package com.tibco.fos.configurator.redis.genkeys;

public class ConfigurationFilesKeyGenerator {

    private static final String CONFIGURATION = "CONFIGURATION";
    private static final String COLON = ":";

    private String appName;

    public ConfigurationFilesKeyGenerator(String appName) {
        this.appName = appName;
    }

    public String generateKey() {
        return CONFIGURATION + COLON + appName.toUpperCase();
    }

}
