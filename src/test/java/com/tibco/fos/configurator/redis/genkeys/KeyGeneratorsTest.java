/*
 * Checks that each generator joins its fixed category prefix to the given name upper-cased,
 * whatever case the name arrives in.
 */
package com.tibco.fos.configurator.redis.genkeys;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeyGeneratorsTest {

	@Test
	void buildUpperCasedKeys() {
		assertEquals("APP_PROPERTIES:ORDERS", new AppPropertiesKeyGenerator("orders").generateKey());
		assertEquals("CONFIGURATION:ORDERS", new ConfigurationFilesKeyGenerator("Orders").generateKey());
		assertEquals("USERS:T1", new UserKeyGenerator("t1").generateKey());
	}

}
