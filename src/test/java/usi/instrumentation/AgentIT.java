/*
 * Runs the example program in a separate JVM with the agent jar, then checks what it prints, its
 * exit status and the files it writes in a temporary working folder. The java options, the jar and
 * the example's class path come from the system properties noVerify, agent.jar and
 * example.classpath.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the example program under the agent jar, as the README does.
 */
class AgentIT {

	@TempDir
	Path dir;

	private int exitCode;

	/**
	 * exitCode is a field, so each check on it must follow the run it belongs to.
	 */
	private String run(String options) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.addAll(Arrays.asList(System.getProperty("noVerify").split(" ")));
		command.addAll(List.of("-Djava.awt.headless=true",
				"-javaagent:" + System.getProperty("agent.jar") + "=" + options,
				"-cp", System.getProperty("example.classpath"),
				"usi.instrumentation.example.ButtonExample"));
		Process process = new ProcessBuilder(command).directory(dir.toFile())
				.redirectErrorStream(true).start();
		// Output is read to its end before waitFor, so a full pipe cannot block the child; stderr
		// is merged into the same stream.
		String output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
		return output;
	}

	@Test
	void tracesTheButtonsListenerInsideAnEpisode() throws Exception {
		Files.createDirectory(dir.resolve("traces"));
		run("/outputTraceDirectory=traces");
		assertEquals(0, exitCode);
		File[] traces = dir.resolve("traces").toFile().listFiles();
		assertEquals(1, traces.length);
		List<String> lines = Files.readAllLines(traces[0].toPath());
		// The first listener call naming ButtonExample must have an episodeStart of the same
		// thread before it and an episodeEnd after it. A call at index 0 would leave no room for
		// the start.
		int call = -1;
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).startsWith("listenerCall") && lines.get(i).contains("ButtonExample")) {
				call = i;
				break;
			}
		}
		assertTrue(call > 0, "no listener call of the example");
		assertTrue(lines.get(call + 1).startsWith("listenerReturn"));
		String thread = lines.get(call).split("\t")[1];
		assertTrue(lines.subList(0, call).stream().anyMatch(l -> l.startsWith("episodeStart\t" + thread + "\t")));
		assertTrue(lines.subList(call, lines.size()).stream()
				.anyMatch(l -> l.startsWith("episodeEnd\t" + thread + "\t")));
	}

	@Test
	void helpAndWrongOptions() throws Exception {
		assertTrue(run("/help").contains("/outputTraceDirectory=DIR"));
		assertEquals(0, exitCode);
		// /nosuch is the second item, hence 2. The message is matched as the parser spells it, and
		// exit(-1) gives status 255.
		assertTrue(run("/debug /nosuch").startsWith("Invalid agrument 2"));
		assertEquals(255, exitCode);
		assertTrue(run("/outputClassCache=a /listCachedClasses=b").contains("cannot go together"));
		assertEquals(255, exitCode);
	}

	@Test
	void classCacheIsWrittenServedAndListed() throws Exception {
		String first = run("/outputClassCache=classes.cache");
		assertEquals(0, exitCode);
		assertTrue(first.contains("@LiLa.statistics.profiler.numClassesInCache:"));
		assertTrue(Files.size(dir.resolve("classes.cache")) > 0);
		// A second run to the same file is refused without /forceClassCacheRewrite.
		assertTrue(run("/outputClassCache=classes.cache").contains("/forceClassCacheRewrite"));
		assertEquals(255, exitCode);
		// Reading one cache while writing another avoids the refusal and shows that the cache is
		// used.
		String second = run("/inputClassCache=classes.cache /outputClassCache=again.cache");
		assertTrue(second.contains("@LiLa.statistics.instrumentation.fromCache.cnt:"));
		String listing = run("/listCachedClasses=classes.cache");
		assertEquals(0, exitCode);
		assertTrue(listing.contains("ClassName\tOriginalVersionSize\tInstrumentedVersionSize\n"));
		assertTrue(listing.contains("javax/swing/AbstractButton\t"));
	}
}
