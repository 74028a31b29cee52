/*
 * Checks that InputParser.parseInput turns a string of slash-prefixed options into static fields
 * of Profiler, Settings and EpisodeTracker, and that bad items are refused. It also checks that
 * hasInputCollisions reports clashing cache, listing and fetch options. The settings are static,
 * and a parse keeps what earlier parses set, so these tests share state. The collision test relies
 * on that by parsing in steps and clearing one flag by hand.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputParserTest {

	@Test
	void setsFlagsAndSettings(@TempDir Path dir) throws Exception {
		// Items are separated by whitespace and values follow '='. The output folder is given with
		// a trailing slash, which is expected back unchanged in nativeOutputDirectory.
		InputParser.parseInput("/eventThreshold=500  /excludePaints /samplingMaxStackDepth=A"
				+ " /longEpisodeThreshold=1000 /samplingThresholdDivisor=3 /inputClassCache=in.cache"
				+ " /outputTraceDirectory=" + dir + "/ /enableStackDumpInLiLaTrace");
		assertEquals(500, Profiler.threshold);
		assertTrue(Settings.excludePaint);
		assertFalse(Settings.excludeListener);
		// The test expects the non-numeric depth value A to map to Integer.MAX_VALUE.
		assertEquals(Integer.MAX_VALUE, EpisodeTracker.stackDepth);
		// The long-episode threshold is divided by the divisor with integer division: 1000 / 3
		// gives 333.
		assertEquals(333, EpisodeTracker.samplingLongLatencyThreshold);
		assertTrue(Settings.sourceSelected);
		assertEquals("in.cache", Settings.sourceHashClassFile);
		assertTrue(EpisodeTracker.enableStackDumpInLiLaTrace);
		// The trace file is made in the folder, named with the agent's start date and time.
		Profiler.outputFileHandler.close();
		// outputFile is expected to be the full path and outputOnlyFileName its last part.
		assertEquals(new File(Settings.outputFile).getName(), Settings.outputOnlyFileName);
		assertTrue(Settings.outputOnlyFileName.contains(Settings.dateandtime));
		assertTrue(new File(dir.toFile(), Settings.outputOnlyFileName).exists());
		assertEquals(dir + "/", EpisodeTracker.nativeOutputDirectory);
	}

	@Test
	void refusesUnknownOptionsAndItemsWithoutSlash() {
		// One unknown item fails the whole string, even after a valid one.
		assertThrows(InvalidInputArgument.class, () -> InputParser.parseInput("/debug /nosuch"));
		assertThrows(InvalidInputArgument.class, () -> InputParser.parseInput("debug"));
		// A numeric option with a non-number value is expected to fail with NumberFormatException,
		// not InvalidInputArgument.
		assertThrows(NumberFormatException.class, () -> InputParser.parseInput("/eventThreshold=abc"));
	}

	@Test
	void cacheOutputListingAndFetchCannotGoTogether() throws Exception {
		InputParser.parseInput("/outputClassCache=out.cache /inputClassCache=in.cache");
		// An output cache and an input cache together are not a collision.
		assertFalse(InputParser.hasInputCollisions());
		InputParser.parseInput("/fetchClassPath=lib");
		// The earlier settings persist, so adding a fetch class path to the output cache makes a
		// collision.
		assertTrue(InputParser.hasInputCollisions());
		Settings.destinationSelected = false;
		// Clearing the output-cache flag by hand removes that collision, so it depended on
		// destinationSelected.
		assertFalse(InputParser.hasInputCollisions());
		InputParser.parseInput("/listCachedClasses=in.cache");
		// Listing cached classes brings a collision back while the fetch path and input cache are
		// still set.
		assertTrue(InputParser.hasInputCollisions());
	}
}
