/*
 * Tests the proxy against real servers from RedisServers: the shared plain node, the shared
 * cluster seed, and one private cluster. Health checks and every proxied command run in both
 * modes. Constructor failures are checked for a malformed port and for a port with no server.
 */
package com.tibco.fos.configurator.redis.jedis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.fos.configurator.RedisServers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import redis.clients.jedis.Jedis;

class JedisConnectionProxyTest {

	private static String port(boolean cluster) throws Exception {
		// Both ports are shared by all tests, so keys written here must not collide with those of
		// other tests.
		return cluster ? RedisServers.clusterSeed() : RedisServers.node();
	}

	@Test
	void singleNodeReportsHealth() throws Exception {
		JedisConnectionProxy proxy = new JedisConnectionProxy("127.0.0.1", RedisServers.node(), false, null, null);
		assertEquals("UP", proxy.validateRedisConnection());
		assertFalse(proxy.getClusterEnabled());
	}

	@Test
	void clusterReportsHealthThroughOneSeedNode() throws Exception {
		JedisConnectionProxy proxy = new JedisConnectionProxy("127.0.0.1", RedisServers.clusterSeed(), true, null, null);
		assertEquals("UP", proxy.validateRedisConnection());
	}

	@Test
	void clusterReportsANodeThatIsDown() throws Exception {
		// A private cluster is needed because this test stops one of its nodes, which would break
		// the shared cluster for later tests.
		List<Integer> ports = RedisServers.cluster();
		JedisConnectionProxy proxy = new JedisConnectionProxy("127.0.0.1", String.valueOf(ports.get(0)), true, null, null);
		try (Jedis node = new Jedis("127.0.0.1", ports.get(1))) {
			node.shutdown();
		}
		// The proxy is built while all nodes are up, so the check happens at validation time; the
		// down node is reported as a bracketed host:port list.
		assertEquals("[127.0.0.1:" + ports.get(1) + "] nodes are down", proxy.validateRedisConnection());
	}

	@ParameterizedTest(name = "cluster={0}")
	@ValueSource(booleans = { false, true })
	void proxiesCommands(boolean cluster) throws Exception {
		JedisConnectionProxy proxy = new JedisConnectionProxy("127.0.0.1", port(cluster), cluster, null, null);
		// One hash tag keeps the keys in one cluster slot, as sinter needs.
		String hash = "{proxy}hash", first = "{proxy}first", second = "{proxy}second";

		proxy.hmset(hash, Map.of("f1", "v1", "f2", "v2"));
		assertEquals(Map.of("f1", "v1", "f2", "v2"), proxy.hgetAll(hash));
		// hmget answers position by position, with null for an absent field; Arrays.asList is used
		// since List.of rejects null.
		assertEquals(Arrays.asList("v2", null), proxy.hmget(hash, new String[] { "f2", "missing" }));
		proxy.hdel(hash, "f1");
		assertEquals(Map.of("f2", "v2"), proxy.hgetAll(hash));

		proxy.sadd(first, "x", "y");
		proxy.sadd(second, "y", "z");
		assertEquals(Set.of("x", "y"), proxy.smembers(first));
		assertEquals(Set.of("y"), proxy.sinter(new String[] { first, second }));

		proxy.expire(hash, 100);
		long ttl = RedisServers.ttl(port(cluster), hash);
		// The upper bound is the TTL just set, and the lower bound allows for seconds passing
		// before redis-cli asks.
		assertTrue(ttl > 0 && ttl <= 100, "ttl " + ttl);

		assertEquals(1L, proxy.del(hash));
		// del reports how many keys it removed: 1 while the hash exists, 0 once it is gone.
		assertEquals(0L, proxy.del(hash));
	}

	@Test
	void constructorFailsOnBadPortOrNoServer() throws Exception {
		String node = RedisServers.node();
		assertThrows(NumberFormatException.class,
				() -> new JedisConnectionProxy("127.0.0.1", node + "," + node, false, null, null));

		// freePort gives a port with nothing listening, so construction fails in both single-node
		// and cluster mode.
		String nothing = String.valueOf(RedisServers.freePort());
		assertThrows(RuntimeException.class, () -> new JedisConnectionProxy("127.0.0.1", nothing, false, null, null));
		assertThrows(RuntimeException.class, () -> new JedisConnectionProxy("127.0.0.1", nothing, true, null, null));
	}

}
