/*
 * Drives one repository, under the env "example", through a live Redis the way a caller would,
 * with all calls sharing a single connection proxy. Applications are registered first. Their
 * properties are then saved as JSON under ids from the key generators and read back whole, by
 * chosen fields and across all registered apps. A lock hash with an expiry and two more hashes
 * follow. Finally a field, a whole hash via "All", and a key are removed, and each result is
 * printed.
 */
package com.tibco.fos.configurator.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tibco.fos.configurator.model.AppProperties;
import com.tibco.fos.configurator.model.EditLock;
import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.genkeys.AppPropertiesKeyGenerator;
import com.tibco.fos.configurator.redis.genkeys.ConfigurationFilesKeyGenerator;
import com.tibco.fos.configurator.redis.genkeys.UserKeyGenerator;
import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;

import java.util.List;

/**
 * A caller's part: connects, registers two applications, stores and reads their properties, an
 * edit lock and other entries, then removes some. Arguments: host, port, cluster flag (default
 * localhost 6379 false).
 */
public class ConfiguratorExample {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		String port = args.length > 1 ? args[1] : "6379";
		// Cluster mode is on only when a third argument parses as "true" in any case; any other
		// text, or no third argument, leaves it off.
		boolean cluster = args.length > 2 && Boolean.parseBoolean(args[2]);
		ObjectMapper json = new ObjectMapper();

		// The last two constructor arguments stay null here, exactly as in every test.
		JedisConnectionProxy proxy = new JedisConnectionProxy(host, port, cluster, null, null);
		ConfiguratorContentRepository repository = new ConfiguratorContentRepository(proxy, "example");
		System.out.println("health: " + proxy.validateRedisConnection());

		for (String app : List.of("orders", "billing")) {
			repository.saveAvailableApplications(app, app + " service");
			// Both properties of an app go into this one id as separate fields, so "orders" yields
			// one hash, APP_PROPERTIES:ORDERS, with fields timeout and retries.
			String id = new AppPropertiesKeyGenerator(app).generateKey();
			for (String key : List.of("timeout", "retries")) {
				AppProperties property = new AppProperties();
				property.setApplication(app);
				property.setKey(key);
				property.setValue(app + "-" + key);
				// The stored value is the whole AppProperties as JSON, not the bare value string.
				repository.saveCache(content(id, key, json.writeValueAsString(property)));
			}
		}
		System.out.println("available apps: " + repository.getAvailableApps());
		System.out.println("all properties: " + repository.getAllProperties());

		// Key generation depends only on the app name, so rebuilding the id reaches the same hash
		// saved in the loop.
		String ordersId = new AppPropertiesKeyGenerator("orders").generateKey();
		System.out.println("orders: " + repository.getCacheItemById(ordersId).getMap());
		// The result has one entry per requested name, in request order, so "missing" still
		// prints, with null data.
		repository.getPartialContent(ordersId, List.of("timeout", "missing"))
				.forEach(content -> System.out.println("partial " + content.getId() + " = " + content.getData()));

		EditLock lock = new EditLock();
		lock.setLockowner("alice");
		lock.setSessionid("s-1");
		lock.setTenantid("t1");
		// The expiry is set on the whole LOCKS hash, so any other field in it also disappears
		// within ten minutes.
		repository.saveCacheWithExpire(content("LOCKS", "orders", json.writeValueAsString(lock)));
		System.out.println("lock: " + repository.getCacheItemById("LOCKS").getMap());
		String filesId = new ConfigurationFilesKeyGenerator("orders").generateKey();
		repository.saveCache(content(filesId, "orders.yaml", "timeout: 30"));
		String usersId = new UserKeyGenerator("t1").generateKey();
		repository.saveCache(content(usersId, "alice", "admin"));
		System.out.println(filesId + ": " + repository.getCacheItemById(filesId).getMap());
		System.out.println(usersId + ": " + repository.getCacheItemById(usersId).getMap());

		repository.removeFields(ordersId, List.of("retries"));
		System.out.println("orders after removing retries: " + repository.getCacheItemById(ordersId).getMap());
		// "All" empties nothing field by field; it deletes the entire hash, so the next read
		// prints null.
		repository.removeFields(filesId, List.of("All"));
		System.out.println(filesId + " after removing All: " + repository.getCacheItemById(filesId));
		repository.deleteKey(usersId);
		// After deleteKey the read returns null rather than an empty map.
		System.out.println(usersId + " after deleteKey: " + repository.getCacheItemById(usersId));
	}

	/**
	 * Builds the unit the repository saves: the hash id, one field name, and that field's value.
	 */
	private static ConfiguratorContent content(String id, String keyId, String data) {
		ConfiguratorContent content = new ConfiguratorContent();
		content.setId(id);
		content.setKeyId(keyId);
		content.setData(data);
		return content;
	}

}
