/*
 * Checks how Jackson maps two model classes. The AppProperties boolean must appear as
 * "tenantProperty", never "isTenantProperty", and must survive a round trip. EditLock must read
 * and write the exact lowercase field names.
 */
package com.tibco.fos.configurator.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class ModelJsonTest {

	private final ObjectMapper json = new ObjectMapper();

	@Test
	void appPropertiesCarriesTenantPropertyUnderItsBeanName() throws Exception {
		AppProperties property = new AppProperties();
		property.setKey("timeout");
		property.setValue("30");
		property.setTenantProperty(true);

		JsonNode tree = json.valueToTree(property);
		assertTrue(tree.get("tenantProperty").asBoolean());
		assertFalse(tree.has("isTenantProperty"));

		AppProperties back = json.treeToValue(tree, AppProperties.class);
		assertEquals("30", back.getValue());
		assertTrue(back.isTenantProperty());
	}

	@Test
	void editLockCarriesItsLowercaseNames() throws Exception {
		String text = "{\"lockowner\":\"alice\",\"sessionid\":\"s-1\",\"tenantid\":\"t1\"}";
		EditLock lock = json.readValue(text, EditLock.class);

		assertEquals("alice", lock.getLockowner());
		assertEquals("s-1", lock.getSessionid());
		assertEquals("t1", lock.getTenantid());
		// Comparing trees ignores field order, yet it fails if serialization adds or renames any
		// property.
		assertEquals(json.readTree(text), json.valueToTree(lock));
	}

}
