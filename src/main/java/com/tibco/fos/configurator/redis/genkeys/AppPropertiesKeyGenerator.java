/*
 * Builds APP_PROPERTIES:<app name upper-cased>, so "orders" gives "APP_PROPERTIES:ORDERS"; a null
 * name throws NullPointerException in generateKey.
 */
package com.tibco.fos.configurator.redis.genkeys;

public class AppPropertiesKeyGenerator {

    private static final String APP_PROPERTIES = "APP_PROPERTIES";
    private static final String COLON = ":";

    private String appName;

    public AppPropertiesKeyGenerator(String appName) {
        this.appName = appName;
    }

    public String generateKey() {
        return APP_PROPERTIES + COLON + appName.toUpperCase();
    }

}
