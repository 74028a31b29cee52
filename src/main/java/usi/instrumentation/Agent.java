/*
 * The agent's start (the jar's Premain-Class). premain parses the option string, registers the
 * exit hook, loads the class cache and registers the transformer, which hands each class that
 * loads to InstrumentClass and InstrumentUSI.
 */
package usi.instrumentation;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.concurrent.ConcurrentHashMap;

import usi.instrumentation.ASMtransformation.InstrumentUSI;

/**
 * Registered once by premain. The JVM then calls transform for each class that loads, and this one
 * instance handles them all, so its flag and its two instrumenters are shared by every call.
 */
public class Agent implements ClassFileTransformer {

	/**
	 * Loaded in premain just before the transformer is registered, and saved by the exit hook. It
	 * is still null when premain exits over a collision or an existing cache file, so the hook
	 * then skips saving.
	 */
	private static ConcurrentHashMap<String, InstrumentedClassBytes> cache = null;

	private final InstrumentClass instrumentClass = new InstrumentClass();

	private final InstrumentUSI instrumentUSI = new InstrumentUSI();

	/**
	 * Set while a class is transformed; a class that loads meanwhile, on the same thread, is the
	 * agent's own work and is left alone.
	 */
	private boolean transforming = false;

	/**
	 * The start timestamp is taken first so that veryFirstInitializationTime covers parsing, the
	 * hook and loading the cache.
	 */
	public static void premain(String args, Instrumentation inst) {
		Profile.agentStartTimeStamp = System.nanoTime();
		try {
			// A -javaagent option with no '=' part reaches premain as null, which is parsed as no
			// options.
			InputParser.parseInput(args == null ? "" : args);
		} catch (InvalidInputArgument ex) {
			// These exits come before the hook is registered, so nothing is flushed or saved;
			// exit(-1) ends the process with status 255.
			exit(ex.toString());
		} catch (NumberFormatException ex) {
			exit("Invalid number in the agent arguments: " + ex.getMessage());
		} catch (IOException ex) {
			exit("Could not write the trace file: " + ex.getMessage());
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// Set first, so that transform stops touching classes that load while the hook
				// runs.
				Settings.shutdownHookInvoked = true;
				// With /outputClassCache the hook only saves the cache; it neither flushes nor
				// closes the trace.
				if (Settings.destinationSelected && cache != null) {
					CacheLibrary.serialize(cache);
					return;
				}
				// Flushed before closing, because performPrint silently drops text written to a
				// closed output.
				EpisodeTracker.flushEnd();
				try {
					if (Profiler.outputFileHandler != null) {
						Profiler.outputFileHandler.close();
					}
				} catch (IOException ex) {
					System.out.println("Could not close the trace file.");
				}
			}
		});
		if (InputParser.hasInputCollisions()) {
			exit("The options /outputClassCache, /listCachedClasses and /fetchClassPath cannot go together.");
		}
		if (Settings.destinationSelected && !Settings.forceSelected
				&& new File(Settings.destinationHashClassFile).exists()) {
			exit("The class cache " + Settings.destinationHashClassFile
					+ " exists; add /forceClassCacheRewrite to replace it.");
		}
		if (Settings.parseOutputFile) {
			ClassLibraryPrinter.parseObjectFile(Settings.parseOutputFileName);
		}
		cache = CacheLibrary.deserialize();
		Agent agent = new Agent();
		Profile.veryFirstInitializationTime = System.nanoTime() - Profile.agentStartTimeStamp;
		inst.addTransformer(agent);
	}

	private static void exit(String message) {
		System.out.println(message);
		Runtime.getRuntime().exit(-1);
	}

	/**
	 * Because the method is synchronized, other threads wait. A class loaded by this same thread
	 * during instrumentation re-enters the lock, though, and the transforming flag sends that
	 * nested call straight back. Returning null tells the JVM to keep the bytes it passed in.
	 */
	@Override
	public synchronized byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] bytes) {
		// The agent's own packages and ASM are never instrumented.
		if (transforming || className == null || Settings.shutdownHookInvoked
				|| className.startsWith("usi/instrumentation/")
				|| className.startsWith("org/objectweb/asm/")
				|| className.startsWith("de/enough/polish/")) {
			return null;
		}
		if (Settings.debugSelected) {
			System.out.println("Instrumenting " + className);
		}
		transforming = true;
		byte[] result;
		long duration;
		try {
			// Both branches time the call with System.nanoTime and keep a count, a total and a
			// maximum per mode, all in ns.
			if (Settings.classVersionCheckSelected) {
				Profile.withVersionCheckCount++;
				Profile.withVersionCheckStartTime = System.nanoTime();
				result = instrumentClass.instrumentClassWithVersionCheck(bytes, className, loader,
						cache, instrumentUSI);
				Profile.withVersionCheckStopTime = System.nanoTime();
				duration = Profile.withVersionCheckStopTime - Profile.withVersionCheckStartTime;
				Profile.withVersionCheckTotalTime += duration;
				Profile.withVersionCheckMaxTime = Math.max(Profile.withVersionCheckMaxTime, duration);
			} else {
				Profile.withoutVersionCheckCount++;
				Profile.withoutVersionCheckStartTime = System.nanoTime();
				result = instrumentClass.instrumentClassWithoutVersionCheck(bytes, className,
						loader, cache, instrumentUSI);
				Profile.withoutVersionCheckStopTime = System.nanoTime();
				duration = Profile.withoutVersionCheckStopTime - Profile.withoutVersionCheckStartTime;
				Profile.withoutVersionCheckTotalTime += duration;
				Profile.withoutVersionCheckMaxTime = Math.max(Profile.withoutVersionCheckMaxTime, duration);
			}
		} finally {
			transforming = false;
		}
		// Durations go into a fixed array in load order; once it is full, later ones are dropped.
		if (Settings.printInstrumentationCost
				&& Settings.instrumentationCostCount < Settings.instrumentationCosts.length) {
			Settings.instrumentationCosts[Settings.instrumentationCostCount++] = duration;
		}
		// InstrumentUSI returns the very input array when it changed nothing, and null on failure.
		// Both become null here, so the JVM keeps the original class.
		return result == null || result == bytes ? null : result;
	}
}
