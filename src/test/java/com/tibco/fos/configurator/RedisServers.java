package com.tibco.fos.configurator;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts Debian's redis-server for the tests, on free loopback ports: one plain node and a
 * three-node cluster, each started once and stopped when the JVM exits.
 */
public final class RedisServers {

	private static final List<Process> PROCESSES = new ArrayList<>();
	private static Integer node;
	private static Integer clusterSeed;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> PROCESSES.forEach(Process::destroy)));
	}

	private RedisServers() {
	}

	public static synchronized String node() throws Exception {
		if (node == null) {
			node = start(false);
		}
		return String.valueOf(node);
	}

	/** One node of a cluster whose slots are all assigned and whose state is ok. */
	public static synchronized String clusterSeed() throws Exception {
		if (clusterSeed == null) {
			clusterSeed = cluster().get(0);
		}
		return String.valueOf(clusterSeed);
	}

	/** The ports of a new three-node cluster of its own, for a test that stops one of its nodes. */
	public static List<Integer> cluster() throws Exception {
		List<Integer> ports = new ArrayList<>();
		List<String> create = new ArrayList<>(List.of("redis-cli", "--cluster", "create"));
		for (int i = 0; i < 3; i++) {
			ports.add(start(true));
			create.add("127.0.0.1:" + ports.get(i));
		}
		create.addAll(List.of("--cluster-replicas", "0", "--cluster-yes"));
		run(create);
		for (int port : ports) {
			await(port, "cluster_state:ok", "cluster", "info");
		}
		return ports;
	}

	/** The TTL of a key in seconds, asked through redis-cli, which follows cluster redirects. */
	public static long ttl(String port, String key) throws Exception {
		return Long.parseLong(run(List.of("redis-cli", "-c", "-p", port, "ttl", key)).trim());
	}

	/** A loopback port with nothing listening, low enough that its cluster bus port (+10000) exists. */
	public static int freePort() throws IOException {
		while (true) {
			try (ServerSocket socket = new ServerSocket(0)) {
				if (socket.getLocalPort() < 55000) {
					return socket.getLocalPort();
				}
			}
		}
	}

	private static int start(boolean cluster) throws Exception {
		int port = freePort();
		List<String> command = new ArrayList<>(List.of("redis-server", "--port", String.valueOf(port), "--bind",
				"127.0.0.1", "--dir", Files.createTempDirectory(Path.of("target"), "redis").toString(), "--save", "", "--appendonly", "no"));
		if (cluster) {
			command.addAll(List.of("--cluster-enabled", "yes"));
		}
		PROCESSES.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start());
		await(port, "PONG", "ping");
		return port;
	}

	private static void await(int port, String expected, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("redis-cli", "-p", String.valueOf(port)));
		command.addAll(List.of(args));
		for (int attempt = 0; attempt < 100; attempt++) {
			if (run(command).contains(expected)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("Redis on port " + port + " never answered " + expected);
	}

	private static String run(List<String> command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

}
