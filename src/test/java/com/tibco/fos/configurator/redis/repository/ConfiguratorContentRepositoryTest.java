/*
 * Tests the repository against the shared plain Redis node. Each test uses its own env prefix, and
 * a stored hash lives at env + ":ConfigContentRepository:Class:" + id. Saving goes one field per
 * call through the save helper; reads cover whole hashes, chosen fields and app-wide listings.
 * Removal covers named fields, the wildcard or "All" forms that drop the whole hash, and
 * deleteKey.
 */
package com.tibco.fos.configurator.redis.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fos.configurator.RedisServers;
import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.genkeys.AppPropertiesKeyGenerator;
import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ConfiguratorContentRepositoryTest {

	/** Each test takes its own env, so the keys of one test never meet another's. */
	private static ConfiguratorContentRepository repository(String env) throws Exception {
		// A fresh proxy is built on each call, but every repository reaches the same server, which
		// is why env separation matters.
		return new ConfiguratorContentRepository(
				new JedisConnectionProxy("127.0.0.1", RedisServers.node(), false, null, null), env);
	}

	private static ConfiguratorContent content(String id, String keyId, String data) {
		ConfiguratorContent content = new ConfiguratorContent();
		content.setId(id);
		content.setKeyId(keyId);
		content.setData(data);
		return content;
	}

	/**
	 * Arguments alternate field, value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last missing value.
	 */
	private static void save(ConfiguratorContentRepository repository, String id, String... fieldsAndValues) {
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			repository.saveCache(content(id, fieldsAndValues[i], fieldsAndValues[i + 1]));
		}
	}

	@Test
	void savesFieldsAndReadsTheHashBack() throws Exception {
		ConfiguratorContentRepository repository = repository("save");
		save(repository, "ID", "f1", "v1", "f2", "v2");

		assertEquals(Map.of("f1", "v1", "f2", "v2"), repository.getCacheItemById("ID").getMap());
		// A hash that does not exist reads as null, not as an empty map.
		assertNull(repository.getCacheItemById("MISSING"));
	}

	@Test
	void savesWithTenMinuteExpiryOnTheWholeHash() throws Exception {
		ConfiguratorContentRepository repository = repository("expire");
		save(repository, "LOCKS", "earlier", "kept");
		repository.saveCacheWithExpire(content("LOCKS", "lock", "alice"));

		// The key is built by hand from the prefix rule, here "expire" plus the LOCKS id. Its TTL
		// must be at most 600 seconds, while the earlier field stays in the same hash.
		long ttl = RedisServers.ttl(RedisServers.node(), "expire:ConfigContentRepository:Class:LOCKS");
		assertTrue(ttl > 0 && ttl <= 600, "ttl " + ttl);
		assertEquals(Map.of("earlier", "kept", "lock", "alice"), repository.getCacheItemById("LOCKS").getMap());
	}

	@Test
	void readsChosenFieldsByPosition() throws Exception {
		ConfiguratorContentRepository repository = repository("partial");
		save(repository, "ID", "f1", "v1", "f2", "v2");

		// Results follow the requested order, and a name with no field still yields an entry, with
		// null data.
		List<ConfiguratorContent> contents = repository.getPartialContent("ID", List.of("f2", "missing", "f1"));
		assertEquals(Arrays.asList("v2", null, "v1"), contents.stream().map(ConfiguratorContent::getData).collect(Collectors.toList()));
		// Each result carries the full prefixed key as its id, not the short id passed in.
		contents.forEach(content -> assertEquals("partial:ConfigContentRepository:Class:ID", content.getId()));
	}

	@Test
	void removesNamedFieldsOnly() throws Exception {
		ConfiguratorContentRepository repository = repository("remove");
		save(repository, "ID", "f1", "v1", "f2", "v2", "f3", "v3");

		repository.removeFields("ID", List.of("f1", "f2"));
		assertEquals(Map.of("f3", "v3"), repository.getCacheItemById("ID").getMap());
	}

	@Test
	void removeFieldsWithWildcardOrAllDeletesTheHash() throws Exception {
		ConfiguratorContentRepository repository = repository("removeAll");
		// "f*" and "aLL" each delete the entire hash even when listed after a real field name; the
		// hash is re-saved each round because the previous round removed it.
		for (String field : List.of("f*", "aLL")) {
			save(repository, "ID", "f1", "v1", "f2", "v2");
			repository.removeFields("ID", List.of("f1", field));
			assertNull(repository.getCacheItemById("ID"), field);
		}
	}

	@Test
	void deletesTheHash() throws Exception {
		ConfiguratorContentRepository repository = repository("delete");
		save(repository, "ID", "f1", "v1");

		// deleteKey returns true here because the hash existed.
		assertTrue(repository.deleteKey("ID"));
		assertNull(repository.getCacheItemById("ID"));
	}

	@Test
	void registersAndListsApplications() throws Exception {
		ConfiguratorContentRepository repository = repository("apps");
		repository.saveAvailableApplications("orders", "Orders");
		repository.saveAvailableApplications("billing", "Billing");

		// Each registered app is listed as name and description joined by "|".
		assertEquals(Set.of("orders|Orders", "billing|Billing"), repository.getAvailableApps());
	}

	@Test
	void listsPropertyValuesOfRegisteredApplications() throws Exception {
		ConfiguratorContentRepository repository = repository("properties");
		repository.saveAvailableApplications("orders", "Orders");
		repository.saveAvailableApplications("billing", "Billing");
		save(repository, new AppPropertiesKeyGenerator("orders").generateKey(), "timeout", "30", "retries", "3");
		save(repository, new AppPropertiesKeyGenerator("billing").generateKey(), "currency", "EUR");
		// Only hashes of registered apps are read, so "hidden" is absent. Values from all of them
		// are merged into one set, where duplicates would collapse.
		save(repository, new AppPropertiesKeyGenerator("unregistered").generateKey(), "hidden", "x");

		assertEquals(Set.of("30", "3", "EUR"), repository.getAllProperties());
	}

}
