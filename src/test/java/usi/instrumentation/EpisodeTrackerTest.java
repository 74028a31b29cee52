/*
 * Drives EpisodeTracker through Profiler and PrintTime and reads the trace from standard output,
 * where performPrint writes while no trace file is set. The cases cover a written episode, one
 * dropped by the threshold, an episode left open and flushed at exit, and stack sampling of a long
 * episode.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EpisodeTrackerTest {

	private static final ActionListenerStub LISTENER = new ActionListenerStub();

	static class ActionListenerStub implements java.awt.event.ActionListener {
		@Override
		public void actionPerformed(java.awt.event.ActionEvent e) {
		}
	}

	/**
	 * The threshold and the sampling switch are static; they are reset so that one test cannot
	 * hide another's lines.
	 */
	@AfterEach
	void reset() {
		Profiler.threshold = 0;
		EpisodeTracker.enableStackDumpInLiLaTrace = false;
	}

	/** Runs the events and returns the trace lines written meanwhile. */
	private static List<String[]> trace(TestSupport.Action events) {
		return Arrays.stream(TestSupport.stdout(events).split("\n")).filter(line -> !line.isEmpty())
				.map(line -> line.split("\t")).collect(Collectors.toList());
	}

	/**
	 * A listener call with a comment inside one episode gives five lines, all written together
	 * when the episode ends.
	 */
	private static void clickEpisode() {
		Profiler.episodeStart();
		PrintTime.start(LISTENER, "javax/swing/AbstractButton", "fireActionPerformed",
				"actionPerformed", "listener");
		PrintTime.push("inside");
		PrintTime.stop(LISTENER, "javax/swing/AbstractButton", "fireActionPerformed",
				"actionPerformed", "listener");
		Profiler.episodeEnd();
	}

	@Test
	void writesAClosedEpisodeAsItsLines() {
		List<String[]> lines = trace(EpisodeTrackerTest::clickEpisode);
		assertEquals(List.of("episodeStart", "listenerCall", "comment", "listenerReturn", "episodeEnd"),
				lines.stream().map(line -> line[0]).collect(Collectors.toList()));
		String thread = String.valueOf(Thread.currentThread().getId());
		lines.forEach(line -> assertEquals(thread, line[1]));
		// Fields 3 to 6 are the called class, called method, caller class and caller method. The
		// caller class appears in dot form, though it is passed with slashes.
		assertEquals(List.of(ActionListenerStub.class.getName(), "actionPerformed",
				"javax.swing.AbstractButton", "fireActionPerformed"), Arrays.asList(lines.get(1)).subList(3, 7));
		assertEquals("inside", lines.get(2)[3]);
		// An end line given no class name carries only type, thread and time.
		assertEquals(3, lines.get(4).length);
	}

	@Test
	void anEpisodeShorterThanTheThresholdIsOnlyCounted() {
		// With the largest threshold every episode is too short, so it is counted and its time
		// added instead of being written.
		Profiler.threshold = Long.MAX_VALUE;
		assertEquals(0, trace(EpisodeTrackerTest::clickEpisode).size());
		assertEquals(1, EpisodeTracker.zeroSkippedEvent);
		assertTrue(EpisodeTracker.zeroSkippedTime > 0);
		// Outside an episode a comment is written at once.
		assertEquals("comment", trace(() -> PrintTime.push("alone")).get(0)[0]);
	}

	@Test
	void flushEndWritesTheEpisodeStillOpen() {
		// The episode is left open on a thread of its own, as by a program that quits in a handler.
		List<String[]> lines = trace(() -> {
			Thread handler = new Thread(() -> {
				Profiler.episodeStart();
				PrintTime.push("quitting");
			});
			handler.start();
			handler.join();
			// flushEnd reads Profiler.lastUsed, here the handler thread's tracker, which still
			// holds its start and comment lines.
			EpisodeTracker.flushEnd();
		});
		assertEquals(2, lines.size());
		assertEquals("quitting", lines.get(1)[3]);
	}

	@Test
	void samplesTheStackOfALongEpisode() {
		EpisodeTracker.enableStackDumpInLiLaTrace = true;
		// Sampling starts 20 ms into the episode and repeats every 5000 µs = 5 ms, so the 200 ms
		// sleep yields many samples. Two frames plus type, thread and time make five fields, and
		// the first frame is the sleep.
		EpisodeTracker.samplingLongLatencyThreshold = 20_000_000;
		EpisodeTracker.sleepSlotDuration = 5_000;
		EpisodeTracker.stackDepth = 2;
		List<String[]> lines = trace(() -> {
			Profiler.episodeStart();
			Thread.sleep(200);
			Profiler.episodeEnd();
		});
		List<String[]> samples = lines.stream().filter(line -> line[0].equals("stackSample"))
				.collect(Collectors.toList());
		assertTrue(samples.size() > 1);
		assertEquals(5, samples.get(0).length);
		assertTrue(samples.get(0)[3].contains("Thread.sleep"));
		long start = Long.parseLong(lines.get(0)[2]);
		// The first sample cannot come before the 20 ms threshold.
		assertTrue(Long.parseLong(samples.get(0)[2]) - start >= 20_000_000);
	}
}
