package com.velrizo.epubreader;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** A stand-in server of stubs/, run as {@code java stubs/Name.java 0 args...} on a free localhost port. */
public class StandIn {
	private final Process process;
	private final BufferedReader output;
	private String base;

	/**
	 * The java of the running JVM starts the server so its JDK matches the test's. The path is
	 * relative, so tests must run from the project root. Port argument 0 lets the server take any
	 * free port and print it.
	 */
	public StandIn(String name, String... args) throws IOException {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", "0"));
		command.addAll(Arrays.asList(args));
		// Merged stderr makes a startup failure's message the first line, which then shows in the
		// assertion at url().
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Ends the child process even when a test fails before stop() runs.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		output = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	/** The address of path on the stand-in, once it listens. */
	public String url(String path) throws IOException {
		// The first call blocks until the server prints "port N"; later calls reuse the base. For
		// "port 41234", substring(5) gives "41234".
		if (base == null) {
			String line = output.readLine();
			assertTrue("stand-in did not start: " + line, line != null && line.startsWith("port "));
			base = "http://localhost:" + line.substring(5);
		}
		return base + path;
	}

	public void stop() {
		process.destroy();
	}

	/** An address where nothing listens. */
	public static String closedUrl(String path) throws IOException {
		// Binding port 0 gets a free port, and closing it leaves nothing listening. Another
		// process could take the port in between.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://localhost:" + socket.getLocalPort() + path;
	}

	/** Runs the main looper until done holds; the app's threads post their results to it. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of 50 ms, about 15 seconds. Each round runs what the background
		// threads posted to the main looper.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
