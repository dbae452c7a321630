/*
 * Gives callers one set of Redis key, hash and set commands whether Redis runs as a cluster or as
 * a single server. The constructor stores host, port, mode and optional pool settings, then init
 * builds either a JedisCluster or a JedisPool, filling in default pool settings when none were
 * passed, and pings to check the connection. Each command method branches on clusterEnabled: in
 * cluster mode it calls the shared JedisCluster directly, otherwise it borrows a Jedis from the
 * pool in try-with-resources so the connection goes back after the call. validateRedisConnection
 * pings again on demand and returns a status string.
 */
package com.tibco.fos.configurator.redis.jedis;

import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.aff.logclient.FOSLogger;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisConnectionProxy {

    private static final FOSLogger logger = AFFLoggerFactory.getFosLogger(JedisConnectionProxy.class);

    public static String REDIS_CLUSTER_ENABLED = "redisClusterEnabled";

    private final String redisHost;
    private final String redisPort;
    /**
     * Must not be null, because init, every command method and validateRedisConnection unbox it in
     * an if.
     */
    private final Boolean clusterEnabled;

    /**
     * Only one of these two is created by init, chosen by clusterEnabled; the other stays null.
     */
    private JedisCluster jedisCluster;
    private JedisPool jedisPool;

    /**
     * Callers may pass null for either config; init then builds defaults, and only the one that
     * matches the mode is used.
     */
    private GenericObjectPoolConfig<Jedis> genericObjectPoolConfig;
    private JedisPoolConfig jedisPoolConfig;

    /**
     * Calling init here means a constructed proxy has already connected and pinged, so
     * construction itself throws RuntimeException when setup fails.
     */
    public JedisConnectionProxy(String redisHost, String redisPort, Boolean clusterEnabled,GenericObjectPoolConfig<Jedis> genericObjectPoolConfig, JedisPoolConfig jedisPoolConfig) {
        this.redisHost = redisHost;
        this.redisPort = redisPort;
        this.clusterEnabled = clusterEnabled;
        this.genericObjectPoolConfig = genericObjectPoolConfig;
        this.jedisPoolConfig = jedisPoolConfig;
        init();
    }

    public void init() {

        if (clusterEnabled) {
            if (genericObjectPoolConfig == null) {
                 initPoolConfiguration();
            }
            // In cluster mode a down or unreachable node does not stop construction, because
            // validateClusterConnection catches ping failures and only throws when no nodes are
            // known; its status result is ignored here.
            jedisCluster = jedisCluster();
            validateClusterConnection();
        }
        else {
            if (jedisPoolConfig == null) {
                buildPoolConfig();
            }
            // A single port is parsed here, so a comma-separated port list fails with
            // NumberFormatException in single-server mode.
            jedisPool = new JedisPool(jedisPoolConfig, redisHost, Integer.parseInt(redisPort));
            try {
                validateNonClusterConnection();
            }
            catch (RuntimeException e) {
                // Closes the new pool before rethrowing, so a failed ping does not leave its
                // connections open after construction fails.
                jedisPool.close();
                throw e;
            }
        }
    }

    private void initPoolConfiguration() {

        // Defaults for cluster mode: newest idle connection reused first, connections tested on
        // borrow and return, borrowers wait when all 1000 are in use.
        genericObjectPoolConfig = new GenericObjectPoolConfig<Jedis>();
        genericObjectPoolConfig.setLifo(true);
        genericObjectPoolConfig.setTestOnBorrow(true);
        genericObjectPoolConfig.setTestOnReturn(true);
        genericObjectPoolConfig.setBlockWhenExhausted(true);

        // Keep at least 16 idle connections
        genericObjectPoolConfig.setMinIdle(16);
        genericObjectPoolConfig.setMaxTotal(1000);

        // Idle connections to be active tested using test-while-idle
        genericObjectPoolConfig.setTestWhileIdle(true);
        // Under commons-pool rules, idle connections above the minimum of 16 can be evicted after
        // 3 s idle, while the 60 s limit set below evicts idle ones even when that drops the count
        // under the minimum.
        genericObjectPoolConfig.setSoftMinEvictableIdleTimeMillis(3000L);

        // Scan 5 connections every eviction run
        genericObjectPoolConfig.setNumTestsPerEvictionRun(5);

        // Run eviction every 5s
        genericObjectPoolConfig.setTimeBetweenEvictionRunsMillis(5000L);
        genericObjectPoolConfig.setJmxEnabled(true);
        genericObjectPoolConfig.setMinEvictableIdleTimeMillis(Duration.ofSeconds(60).toMillis());
    }

    private void buildPoolConfig() {
        // Defaults for single-server mode: up to 1000 connections, between 16 and 64 kept idle,
        // and every 30 s the evictor checks 3 idle connections and drops those idle for 60 s.
        jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(1000);
        jedisPoolConfig.setMaxIdle(64);
        jedisPoolConfig.setMinIdle(16);
        jedisPoolConfig.setTestOnBorrow(true);
        jedisPoolConfig.setTestOnReturn(true);
        jedisPoolConfig.setTestWhileIdle(true);
        jedisPoolConfig.setMinEvictableIdleTimeMillis(Duration.ofSeconds(60).toMillis());
        jedisPoolConfig.setTimeBetweenEvictionRunsMillis(Duration.ofSeconds(30).toMillis());
        jedisPoolConfig.setNumTestsPerEvictionRun(3);
        jedisPoolConfig.setBlockWhenExhausted(true);
    }

    public JedisCluster jedisCluster() {
        final String methodName = "jedisCluster";
        // Host and port are split as parallel comma lists, but the loop takes only index 0 as the
        // seed node; with "h1,h2" and "7000,7001" the seed is h1:7000, and JedisCluster finds the
        // other nodes from it.
        String[] hosts = redisHost.split(",");
        String[] ports = redisPort.split(",");
        Set<HostAndPort> jedisClusterNodes = new HashSet<>();

        try {
            for (int i = 0; i < 1; i++) {
                final HostAndPort hostAndPort = new HostAndPort(hosts[i], Integer.parseInt(ports[i]));
                jedisClusterNodes.add(hostAndPort);
            }

            return new JedisCluster(jedisClusterNodes, genericObjectPoolConfig);
        } catch (final Exception ex) {
            // Any failure, such as a port that is not a number, is logged and rethrown wrapped in
            // RuntimeException.
            logger.error(methodName, "Exception :", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the number of keys removed as Redis reports it, 0 when the key did not exist; the
     * initial 0L is always replaced in both branches.
     */
    public Long del(String id) {

        Long deleted = 0L;

        if (clusterEnabled) {
            deleted = jedisCluster.del(id);
        }
        else {
            try (Jedis jedis = jedisPool.getResource()) {
                deleted = jedis.del(id);
            }
        }

        return deleted;
    }

    /**
     * In cluster mode Redis rejects multi-key commands whose keys map to different hash slots, so
     * the keys passed here must share a slot.
     */
    public Set<String> sinter(String[] setKeys) {

        Set<String> sintersResult;

        if (clusterEnabled) {
            sintersResult = jedisCluster.sinter(setKeys);
        }
        else {
            try (Jedis jedis = jedisPool.getResource()) {
                sintersResult = jedis.sinter(setKeys);
            }
        }
        return sintersResult;
    }

    /**
     * Redis returns an empty map, not null, for a missing key.
     */
    public Map<String, String> hgetAll(String key) {

        Map<String, String> hgetAllResults;

        if (clusterEnabled) {
            hgetAllResults = jedisCluster.hgetAll(key);
        }
        else {
            try (Jedis jedis = jedisPool.getResource()) {
                hgetAllResults = jedis.hgetAll(key);
            }
        }
        return hgetAllResults;
    }

    /**
     * The timeout is in seconds, as the Redis EXPIRE command takes it; whether the key existed is
     * not reported.
     */
    public void expire(String key, long timeout) {
        if (clusterEnabled) {
            jedisCluster.expire(key, timeout);
        }
        else {
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.expire(key, timeout);
            }
        }
    }

    /**
     * Values come back in the order of fieldKey, with null for each field that is missing.
     */
    public List<String> hmget(String key, String[] fieldKey) {

        List<String> hmgetResults;

        if (clusterEnabled) {
            hmgetResults = jedisCluster.hmget(key, fieldKey);
        }
        else {
            try (Jedis jedis = jedisPool.getResource()) {
                hmgetResults = jedis.hmget(key, fieldKey);
            }
        }
        return hmgetResults;
    }

    /**
     * Writes every entry of the map into the hash, replacing values of fields already present and
     * leaving other fields as they were.
     */
    public void hmset(String id, Map<String, String> mapContentFolder) {
        if (clusterEnabled) {
            jedisCluster.hmset(id, mapContentFolder);
        }
        else {
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.hmset(id, mapContentFolder);
            }
        }
    }

    public void hdel(String id, String... key) {
        if (clusterEnabled) {
            jedisCluster.hdel(id, key);
        }
        else {
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.hdel(id, key);
            }
        }
    }

    /**
     * Redis ignores members already in the set, so repeated ids are stored once.
     */
    public void sadd(String key, String... id) {
        if (clusterEnabled) {
            jedisCluster.sadd(key, id);
        }
        else {
            try (Jedis jedis = jedisPool.getResource()) {
                jedis.sadd(key, id);
            }
        }
    }

    public Set<String> smembers(String key) {

        Set<String> smembersResults;

        if (clusterEnabled) {
            smembersResults = jedisCluster.smembers(key);
        }
        else {
            try (Jedis jedis = jedisPool.getResource()) {
                smembersResults = jedis.smembers(key);
            }
        }
        return smembersResults;
    }

    public Boolean getClusterEnabled() {
        return clusterEnabled;
    }

    /**
     * Cluster mode reports "Down" when every node is down and can still throw when no nodes are
     * known; single-server mode turns a ping failure into "DOWN", in capitals.
     */
    public String validateRedisConnection() {
        /*
         * Validate Redis connection
         * And return connection status
         */

        if (clusterEnabled) return validateClusterConnection();
        try {
            return validateNonClusterConnection();
        }
        catch (RuntimeException e) {
            return "DOWN";
        }
    }

    /**
     * Example with 3 nodes where only node B's ping throws: downClusterNodes becomes {B} and the
     * result is "[B] nodes are down"; if all 3 throw, the result is "Down".
     */
    private String validateClusterConnection() {
        String methodSignature = "validateClusterConnection";
        String connectionStatus = null;
        logger.info(methodSignature, "Validating redis cluster Connection");
        if (jedisCluster.getClusterNodes().isEmpty()) throw new RuntimeException("No Redis cluster has been configured");

        int clusterSize = jedisCluster.getClusterNodes().size();
        logger.info(methodSignature,"Discovered {} nodes in redis cluster.", clusterSize);

        Set<String> downClusterNodes = new HashSet<>();
        // Status is recomputed after each node, so the value left after the last node is returned.
        // A node whose ping throws counts as down.
        for (Map.Entry<String, JedisPool> jedisNode : jedisCluster.getClusterNodes().entrySet()) {
            try {
                boolean isRedisConnected = pingRedisNode(jedisNode.getValue());

                if (!isRedisConnected) downClusterNodes.add(jedisNode.getKey());
                if (downClusterNodes.isEmpty()) connectionStatus = "UP";
                else if (downClusterNodes.size() == clusterSize) {
                    connectionStatus = "Down";
                }
                else {
                    connectionStatus = downClusterNodes + " nodes are down";
                }
            }
            catch (Exception e) {
                logger.error(methodSignature, "Unable to ping redis node {}", jedisNode.getKey(), e);
                downClusterNodes.add(jedisNode.getKey());
                connectionStatus = downClusterNodes.size() == clusterSize ? "Down" : downClusterNodes + " nodes are down";
            }
        }
        return connectionStatus;

    }

    /**
     * pingRedisNode either returns true or throws, so this returns "UP" or passes the
     * RuntimeException on to init or validateRedisConnection.
     */
    private String validateNonClusterConnection() {
        boolean isRedisConnected = pingRedisNode(jedisPool);
        return isRedisConnected ? "UP" : "DOWN";
    }

    /**
     * Borrows a connection, sends PING and logs the node's address and reply; the reply text is
     * not checked, and any failure, including a failed borrow, is rethrown wrapped in
     * RuntimeException.
     */
    private boolean pingRedisNode(JedisPool jedisPool) {

        String methodSignature = "pingRedisNode";
        boolean isStatusCodeReply = false;
        try (Jedis jedis = jedisPool.getResource()) {
            logger.info(methodSignature, "Pinging redis node at {}:{}",jedis.getClient().getHost(),jedis.getClient().getPort());
            final String statusCodeReply = jedis.ping();
            logger.info(methodSignature, "{}:{} replied {}",jedis.getClient().getHost(),jedis.getClient().getPort(), statusCodeReply);
            isStatusCodeReply = true;
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return isStatusCodeReply;
    }
}
