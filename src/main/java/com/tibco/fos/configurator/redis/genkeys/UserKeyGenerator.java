/*
 * Builds USERS:<tenant id upper-cased>, so "t1" gives "USERS:T1"; a null tenant id throws
 * NullPointerException in generateKey.
 */
package com.tibco.fos.configurator.redis.genkeys;

public class UserKeyGenerator {

    private static final String USERS = "USERS";
    private static final String COLON = ":";

    private String tenantId;

    public UserKeyGenerator(String tenantId) {
        this.tenantId = tenantId;
    }

    public String generateKey() {
        return USERS + COLON + tenantId.toUpperCase();
    }

}
