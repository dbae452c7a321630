/*
 * Stores and reads configurator content in Redis through a JedisConnectionProxy, keeping each item
 * as a hash under a key built from the environment, a fixed namespace and the item id. For
 * example, env "dev" and id "42" give "dev:ConfigContentRepository:Class:42". Reads return
 * ConfiguratorContent objects that hold either the whole field map or one value per requested
 * field. The set under env:AvailableApp holds "name|description" entries, and an INDEX set in the
 * namespace holds upper-cased names that getAllProperties walks to collect values from
 * APP_PROPERTIES hashes.
 */
package com.tibco.fos.configurator.redis.repository;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *
 * ConfiguratorContentRepository fetches and insert the values into the REDIS db
 * 
 */

public class ConfiguratorContentRepository {

	/**
	 * Part of every hash key, so changing it makes new keys differ from those already written.
	 */
	private static final String CLASS_NAME = "ConfigContentRepository";
	private static final String PARTITION = ":";
	private static final String CLASS = "Class";
	private static final String AVAILABLE_APP = "AvailableApp";
	private static final AFFLogger logger = AFFLoggerFactory.getLogger(ConfiguratorContentRepository.class);

	private final JedisConnectionProxy jedisConnectionProxy;
	private final String env;

	public ConfiguratorContentRepository(JedisConnectionProxy jedisConnectionProxy, String env) {
		this.jedisConnectionProxy = jedisConnectionProxy;
		this.env = env;
	}

	/**
	 * Gets all fields of the hash stored under the given id
	 * 
	 * @param id
	 * @return content holding the field map, or null if the hash is empty
	 */

	public ConfiguratorContent getCacheItemById(String id) {

		String key = getClassNameSpace() + PARTITION + id;
		Map<String, String> map = jedisConnectionProxy.hgetAll(key);

		// A missing key and an empty hash both yield null here.
		if (map != null && map.size() > 0) {
			return mapTargetObjectFromCache(map);

		}
		return null;
	}

	public List<ConfiguratorContent> getPartialContent(String id, List<String> fields) {
		String key = getClassNameSpace() + PARTITION + id;
		String[] fieldsArray = fields.toArray(new String[0]);

		// Values come back in the same order as the requested fields, with null for absent fields.
		List<String> contentList = jedisConnectionProxy.hmget(key, fieldsArray);

		// Each result carries the full Redis key as its id, not the field name, so callers match
		// results to fields by position.
		return contentList.stream().map(content -> createConfiguratorContent(key, content)).collect(Collectors.toList());

	}

	public void removeFields(String id, List<String> fields) {
		String key = getClassNameSpace() + PARTITION + id;
		boolean deleteKey = false;

		for (String field : fields) {
			// Any field containing "*" or equal to "All" in any case switches to deleting the
			// whole hash; for example, ["timeout", "all"] removes the key entirely.
			if (field.contains("*") || field.equalsIgnoreCase("All")) {
				deleteKey = true;
				break;
			}
		}

		if (deleteKey) {
			jedisConnectionProxy.del(key);
		} else {
			String[] fieldsArray = fields.toArray(new String[0]);
			jedisConnectionProxy.hdel(key, fieldsArray);
		}
	}

	/**
	 * Deletes key
	 * 
	 * @param id
	 */
	public boolean deleteKey(String id) {
		String key = getClassNameSpace() + PARTITION + id;
		jedisConnectionProxy.del(key);
		// Returns true whether or not the key existed.
		return true;
	}
	
	/**
	 * Saves values in cache
	 * 
	 * @param cacheItem
	 */
	public void saveCache(ConfiguratorContent cacheItem) {
		final String methodName = "saveCache";
		try {

			String id = getClassNameSpace() + PARTITION + cacheItem.getId();
			Map<String, String> mapContentFolder = new HashMap<>();
			// Writes only the single field keyId -> data, leaving the hash's other fields in
			// place.
			mapContentFolder.put(cacheItem.getKeyId(), cacheItem.getData());
			jedisConnectionProxy.hmset(id, mapContentFolder);

		} catch (Exception ex) {
			if (logger.isErrorEnabled()) {
				logger.error(null, methodName, null, "Error while saving cache", ex);
			}
			throw ex;

		}

	}

	/**
	 * Saves values in cache with a ten-minute expiry
	 * 
	 * @param cacheItem
	 */
	public void saveCacheWithExpire(ConfiguratorContent cacheItem) {
		final String methodName = "saveCache";
		try {

			String id = getClassNameSpace() + PARTITION + cacheItem.getId();
			Map<String, String> mapContentFolder = new HashMap<>();
			mapContentFolder.put(cacheItem.getKeyId(), cacheItem.getData());
			jedisConnectionProxy.hmset(id, mapContentFolder);
			// The 600-second expiry applies to the whole hash, so fields written earlier by
			// saveCache expire with it, and each call restarts the countdown.
			jedisConnectionProxy.expire(id, 10l * 60l);

		} catch (Exception ex) {
			if (logger.isErrorEnabled()) {
				logger.error(null, methodName, null, "Error while saving cache", ex);
			}
			throw ex;

		}

	}

	/**
	 * Adds an application to the set of available applications and to the index
	 * 
	 * @param appName
	 * @param appDescription
	 */
	public void saveAvailableApplications(final String appName, final String appDescription) {
		final String id = env + PARTITION + AVAILABLE_APP;

		// Name and description are joined by "|", so a "|" inside the name would split wrongly
		// when read back.
		jedisConnectionProxy.sadd(id, appName + "|" + appDescription);

		String indexKey = getClassNameSpace() + PARTITION + "INDEX";

		// Upper-casing means "billing" and "Billing" share one index entry, while the AvailableApp
		// set keeps both.
		jedisConnectionProxy.sadd(indexKey, appName.toUpperCase());
	}

	/**
	 * Gets all available applications from Set
	 * 
	 * @return Set of available applications
	 */
	public Set<String> getAvailableApps() {
		final String id = env + PARTITION + AVAILABLE_APP;
		return jedisConnectionProxy.smembers(id);
	}

	public Set<String> getAllProperties() {
		String indexKey = getClassNameSpace() + PARTITION + "INDEX";

		Set<String> availableApps = jedisConnectionProxy.smembers(indexKey);

		Set<String> properties = new HashSet<>();

		availableApps.forEach(app -> {
			// Index entries are plain upper-cased names, so the split normally returns the whole
			// entry unchanged.
			String appName = app.split("\\|")[0];
			String key = getClassNameSpace() + PARTITION + "APP_PROPERTIES" + PARTITION + appName.toUpperCase();
			Map<String, String> map = jedisConnectionProxy.hgetAll(key);
			// Only hash values are kept, and the set merges values repeated across apps.
			properties.addAll(map.values());

		});
		return properties;

	}

	private String getClassNameSpace() {
		return env + PARTITION + CLASS_NAME + PARTITION + CLASS;
	}

	private ConfiguratorContent mapTargetObjectFromCache(Map<String, String> map) {

		ConfiguratorContent configuratorContent = new ConfiguratorContent();
		configuratorContent.setMap(map);
		return configuratorContent;

	}

	private ConfiguratorContent createConfiguratorContent(String key, String data) {

		ConfiguratorContent configuratorContent = new ConfiguratorContent();
		configuratorContent.setId(key);
		configuratorContent.setData(data);
		return configuratorContent;

	}

}
