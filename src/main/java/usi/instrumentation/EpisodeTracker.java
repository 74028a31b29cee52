/*
 * Collects the events of one thread into episodes and writes them to the trace. Events nest: a
 * start at level 0 opens an episode, and the episode closes when its level is back at 0. Its lines
 * are kept until then and written only if it lasted at least Profiler.threshold ns; a shorter one
 * is counted in zeroSkippedEvent and zeroSkippedTime. With enableStackDumpInLiLaTrace, a sampler
 * thread adds the thread's stack to each episode open longer than samplingLongLatencyThreshold.
 */
package usi.instrumentation;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EpisodeTracker {

	public static long zeroSkippedEvent = 0;

	public static long zeroSkippedTime = 0;

	/**
	 * Nanoseconds an episode stays open before its stack is sampled.
	 */
	public static long samplingLongLatencyThreshold =
			Profiler.longLatencyThreshold / Settings.samplingThresholdDivisor;

	/**
	 * Microseconds between two samples.
	 */
	public static long sleepSlotDuration = 10000;

	/**
	 * Most frames written per sample.
	 */
	public static int stackDepth = Integer.MAX_VALUE;

	public static boolean enableStackDumpInLiLaTrace = false;

	/*
	 * Kept for the native trace module, which is not part of this code.
	 */
	public static String nativeOutputFileName = "";

	public static String nativeOutputDirectory = "";

	public static String nativeOutputRemoteDirectory = "";

	public static long createDirectory = 0;

	/**
	 * Trackers with an open episode, visited by the sampler.
	 */
	private static final Set<EpisodeTracker> openEpisodes = ConcurrentHashMap.newKeySet();

	private static Thread sampler = null;

	private final Thread thread = Thread.currentThread();

	private final StringBuilder lines = new StringBuilder();

	private int level = 0;

	private long episodeStartTime;

	private static String line(String type, String className, String calledMethodName,
			String callerClass, String callerMethodName, long threadId, long timeStamp, String file) {
		String text = type + "\t" + threadId + "\t" + timeStamp;
		if (className != null) {
			text += "\t" + className + "\t" + calledMethodName + "\t" + callerClass + "\t"
					+ callerMethodName + "\t" + file;
		}
		return text + "\n";
	}

	public synchronized void newEventStart(String type, String className, String calledMethodName,
			String callerClass, String callerMethodName, long threadId, long timeStamp, String file) {
		if (level == 0) {
			episodeStartTime = timeStamp;
			if (enableStackDumpInLiLaTrace) {
				startSampling(this);
			}
		}
		level++;
		lines.append(line(type, className, calledMethodName, callerClass, callerMethodName,
				threadId, timeStamp, file));
	}

	public synchronized void newEventEnd(String type, String className, String calledMethodName,
			String callerClass, String callerMethodName, long threadId, long timeStamp, String file) {
		String text = line(type, className, calledMethodName, callerClass, callerMethodName,
				threadId, timeStamp, file);
		// An end with no episode open (its start came before the agent) is written as it comes.
		if (level == 0) {
			performPrint(text);
			return;
		}
		lines.append(text);
		if (--level > 0) {
			return;
		}
		openEpisodes.remove(this);
		long duration = timeStamp - episodeStartTime;
		if (duration >= Profiler.threshold) {
			performPrint(lines.toString());
		} else {
			synchronized (EpisodeTracker.class) {
				zeroSkippedEvent++;
				zeroSkippedTime += duration;
			}
		}
		lines.setLength(0);
	}

	/**
	 * Adds a comment line to the open episode, or writes it at once when none is open.
	 */
	public synchronized void push(String comment) {
		String text = "comment\t" + thread.getId() + "\t" + System.nanoTime() + "\t" + comment + "\n";
		if (level == 0) {
			performPrint(text);
		} else {
			lines.append(text);
		}
	}

	/**
	 * Writes the text to Profiler.outputFileHandler when it is set, else to standard output.
	 */
	public static synchronized void performPrint(String text) {
		if (Profiler.outputFileHandler == null) {
			System.out.print(text);
			return;
		}
		try {
			Profiler.outputFileHandler.write(text);
		} catch (IOException ex) {
			// The output is closed at exit; events that come later are dropped.
		}
	}

	/**
	 * Writes the lines of the episode still open in Profiler.lastUsed, so that a program which
	 * quits from inside an event handler loses none of its recorded events.
	 */
	public static void flushEnd() {
		EpisodeTracker last = Profiler.lastUsed;
		if (last != null) {
			synchronized (last) {
				performPrint(last.lines.toString());
				last.lines.setLength(0);
			}
		}
	}

	private synchronized void sample(long now) {
		if (level == 0 || now - episodeStartTime < samplingLongLatencyThreshold) {
			return;
		}
		StackTraceElement[] frames = thread.getStackTrace();
		StringBuilder text = new StringBuilder("stackSample\t" + thread.getId() + "\t" + now);
		for (int i = 0; i < frames.length && i < stackDepth; i++) {
			text.append('\t').append(frames[i]);
		}
		lines.append(text).append('\n');
	}

	private static synchronized void startSampling(EpisodeTracker tracker) {
		openEpisodes.add(tracker);
		if (sampler == null) {
			sampler = new Sampler();
			sampler.start();
		}
	}

	/**
	 * Every sleepSlotDuration µs, samples each episode that has been open long enough.
	 */
	private static class Sampler extends Thread {

		Sampler() {
			super("episode stack sampler");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(sleepSlotDuration / 1000, (int) (sleepSlotDuration % 1000) * 1000);
				} catch (InterruptedException ex) {
					return;
				}
				long now = System.nanoTime();
				for (EpisodeTracker tracker : openEpisodes) {
					tracker.sample(now);
				}
			}
		}
	}
}
