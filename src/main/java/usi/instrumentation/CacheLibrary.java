/*
 * Saves and restores the class-instrumentation cache, a ConcurrentHashMap from string keys to
 * InstrumentedClassBytes, using Java object serialization. serialize first flushes pending
 * episodes and prints timing statistics from Profile, PrintTime and EpisodeTracker through
 * EpisodeTracker.performPrint, then writes the map to Settings.destinationHashClassFile and closes
 * Profiler's output handler. deserialize reads Settings.sourceHashClassFile when
 * Settings.sourceSelected is set and otherwise starts an empty map. Both methods lock the class,
 * so they never run at once, and both end the JVM on failure.
 */
package usi.instrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ConcurrentHashMap;

public class CacheLibrary {

	/**
	 * Any exception from printing, writing or closing reaches the single catch, which prints its
	 * message and exits with status -1.
	 */
	public synchronized static void serialize(
					final ConcurrentHashMap<String, InstrumentedClassBytes> hashMap) {
		try {
			// Pre flush any pending episodes
			EpisodeTracker.flushEnd();
			EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.agentInitalizedTimeStampNs:\t"
							+ Profile.agentStartTimeStamp + "\n");
			EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.agentInitializationTimeNs:\t"
							+ Profile.veryFirstInitializationTime + "\n");
			// Each statistics group prints only when its count is above zero, which also keeps the
			// average from dividing by zero.
			if (Profile.fromCacheCount > 0) {
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.fromCache.cummulativeTimeNs:\t"
								+ Profile.fromCacheTotalTime + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.fromCache.cnt:\t"
								+ Profile.fromCacheCount + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.fromCache.avgTimeNs:\t"
								+ (Profile.fromCacheTotalTime / Profile.fromCacheCount)
								+ "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.fromCache.maxTimeNs:\t"
								+ Profile.fromCacheMaxTime + "\n");
			}
			if (Profile.createCacheNodeCount > 0) {
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.createCacheNode.cummulativeTimeNs:\t"
								+ Profile.createCacheNodeTotalTime + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.createCacheNode.cnt:\t"
								+ Profile.createCacheNodeCount + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.createCacheNode.avgTimeNs:\t"
								+ (Profile.createCacheNodeTotalTime / Profile.createCacheNodeCount)
								+ "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.createCacheNode.maxTimeNs:\t"
								+ Profile.createCacheNodeMaxTime + "\n");
			}
			if (Profile.versionCheckCount > 0) {
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.verCheck.cummulativeTimeNs:\t"
								+ Profile.versionCheckTotalTime + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.verCheck.cnt:\t"
								+ Profile.versionCheckCount + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.verCheck.avgTimeNs:\t"
								+ (Profile.versionCheckTotalTime / Profile.versionCheckCount)
								+ "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.verCheck.maxTimeNs:\t"
								+ Profile.versionCheckMaxTime + "\n");
			}
			if (Profile.withVersionCheckCount > 0) {
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withVerCheck.cummulativeTimeNs:\t"
								+ Profile.withVersionCheckTotalTime + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withVerCheck.cnt:\t"
								+ Profile.withVersionCheckCount + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withVerCheck.avgTimeNs:\t"
								+ (Profile.withVersionCheckTotalTime / Profile.withVersionCheckCount)
								+ "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withVerCheck.maxTimeNs:\t"
								+ Profile.withVersionCheckMaxTime + "\n");
			}
			if (Profile.withoutVersionCheckCount > 0) {
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withoutVerCheck.cummulativeTimeNs:\t"
								+ Profile.withoutVersionCheckTotalTime + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withoutVerCheck.cnt:\t"
								+ Profile.withoutVersionCheckCount + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withoutVerCheck.avgTimeNs:\t"
								+ (Profile.withoutVersionCheckTotalTime / Profile.withoutVersionCheckCount)
								+ "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.instrumentation.withoutVerCheck.maxTimeNs:\t"
								+ Profile.withoutVersionCheckMaxTime + "\n");
			}
			if (PrintTime.count > 0) {
				EpisodeTracker.performPrint("@LiLa.statistics.profiler.totalTimeNs:\t"
								+ PrintTime.total + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.profiler.cnt:\t"
								+ PrintTime.count + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.profiler.avgTimeNs:\t"
								+ (PrintTime.total / PrintTime.count) + "\n");
				EpisodeTracker.performPrint("@LiLa.statistics.profiler.maxTimeNs:\t"
								+ PrintTime.maxTime + "\n");
				// Bucket labels: index 0 is labelled 1 ms and index i is labelled i*10 ms, so a
				// four-element array prints 1, 10, 20 and 30.
				for (int i = 0; i < PrintTime.profileLatencyCount.length; i++) {
					int j = 0;
					if (i == 0) {
						j = 1;
					} else {
						j = i * 10;
					}
					EpisodeTracker.performPrint("@LiLa.statistics.profiler.cntBiggerThan." + j
									+ "Ms:\t" + PrintTime.profileLatencyCount[i] + "\n");
				}
			}
			EpisodeTracker.performPrint("@LiLa.statistics.profiler.zeroLevelSkippedEpisodes:\t"
							+ EpisodeTracker.zeroSkippedEvent + "\n");
			EpisodeTracker.performPrint("@LiLa.statistics.profiler.zeroLevelSkippedTimeNs:\t"
							+ EpisodeTracker.zeroSkippedTime + "\n");
			// The cache file is written only after all statistics above print, so an error there
			// leaves it unwritten.
			final File fs = new File(Settings.destinationHashClassFile);
			final ObjectOutputStream output = new ObjectOutputStream(
							new FileOutputStream(fs));
			output.writeObject(hashMap);
			output.flush();
			output.close();

			// Read after the stream is closed, so the size counts every byte written.
			EpisodeTracker.performPrint("@LiLa.statistics.profiler.cacheSizeBytes:\t"
							+ fs.length() + "\n");
			EpisodeTracker.performPrint("@LiLa.statistics.profiler.numClassesInCache:\t"
							+ hashMap.keySet().size() + "\n");

			if (Settings.printInstrumentationCost) {

				// Prints the first instrumentationCostCount entries of instrumentationCosts, one per class
				// number.
				for (int i = 0; i < Settings.instrumentationCostCount; i++) {
					// Assumes instrumentationCosts holds at least instrumentationCostCount
					// entries.
					EpisodeTracker.performPrint("@LiLa.costNs.classNum." + i + ":\t"
									+ Settings.instrumentationCosts[i] + "\n");
				}
			}

			// Closed last; nothing later in this method prints.
			if (Profiler.outputFileHandler != null) {
				Profiler.outputFileHandler.close();
			}
		} catch (final Exception ex) {
			System.out
							.println("Couldn't write output class library file due to file write protection.");
			System.exit(-1);
		}
	}

	/**
	 * Without a selected source, returns a fresh empty map; otherwise returns the stored map, or
	 * exits the JVM with -1 if the file can't be read or holds another type.
	 */
	public synchronized static ConcurrentHashMap<String, InstrumentedClassBytes> deserialize() {
		if (Settings.sourceSelected) {
			ConcurrentHashMap<String, InstrumentedClassBytes> hashMap = null;
			try {
				final ObjectInputStream input = new ObjectInputStream(
								new FileInputStream(new File(Settings.sourceHashClassFile)));
				final Object stored = input.readObject();
				input.close();

				// Only the map type is checked; key and value types are erased at runtime, so a
				// wrong entry type shows up only when an entry is used.
				if (stored instanceof ConcurrentHashMap<?, ?>) {
					hashMap = (ConcurrentHashMap<String, InstrumentedClassBytes>) stored;
				} else {
					System.out
									.println("The class instrumentation cache is found but with illegal structure. VM will abort.");
					Runtime.getRuntime().exit(-1);
				}
				return hashMap;
			} catch (final Exception ex) {
				System.out
								.println("The class instrumentation cache exists but couldn't be accessed. VM will abort.");
				Runtime.getRuntime().exit(-1);
			}
		} else {
			return new ConcurrentHashMap<String, InstrumentedClassBytes>();
		}
		// Reached only if the exit call returns, which it does not in normal runs; it gives the
		// method a final return.
		return null;
	}

}
