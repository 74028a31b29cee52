package usi.instrumentation;

import java.awt.Component;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.EventListener;

/**
 * Class with all the methods related to the profiling of the target application.
 * 
 */
public final class Profiler {

	/**
	 * File handler used for writing to the file containing the logs.
	 */
	public static FileWriter outputFileHandler = null;

	/**
	 * The episode tracker of the current thread.
	 */
	public static ThreadLocal<EpisodeTracker> episode = new ThreadLocal<EpisodeTracker>() {
		// Each thread gets its own EpisodeTracker the first time it calls get, so events from
		// different threads go to separate trackers.
		@Override
		protected synchronized EpisodeTracker initialValue() {
			return new EpisodeTracker();
		}
	};

	public static EpisodeTracker lastUsed = null;
	
	/**
	 * A long value that sets the instrumentation sampling threshold.
	 */
	public static long threshold = 0;

	/**
	 * A long value that sets whether an episode was a Long Latency Episode.
	 */
	public static long longLatencyThreshold = 250000000;

	/**
	 * Reset to true by episodeStart, invocationEventStart and instrumentationStart. listenerCall
	 * and listenerReturn record only while it is true, and no method of this class sets it to
	 * false.
	 */
	private static boolean recording = true;

	/**
	 * Pushes a comment to the calltree.
	 * 
	 * @param comment
	 *            Comment to push
	 */
	public static void push(String comment) {
		
		final EpisodeTracker myEpisode = Profiler.episode.get();

		myEpisode.push(comment);

		Profiler.episode.set(myEpisode);
		
	}


	/**
	 * Log a callTree Node entry.
	 * 
	 * Beginning of an episode should mirror its ends.
	 * 
	 */
	public static void episodeStart() {
		
		Profiler.recording = true;
		
		final long threadId = Thread.currentThread().getId();
		
		final long timeStamp = System.nanoTime();

		final EpisodeTracker myEpisode = Profiler.episode.get();

		myEpisode.newEventStart("episodeStart", null, null, null, null, threadId,
				timeStamp, null);

		Profiler.episode.set(myEpisode);

		// Shared by all threads, it holds the tracker of whichever thread most recently started an
		// episode.
		Profiler.lastUsed = myEpisode;

	}

	public static void episodeEnd() {

		final long threadId = Thread.currentThread().getId();
		final long timeStamp = System.nanoTime();

		final EpisodeTracker myEpisode = Profiler.episode.get();

		myEpisode.newEventEnd("episodeEnd", null, null, null, null, threadId, timeStamp, null);

		Profiler.episode.set(myEpisode);

	}

	public static void invocationEventStart(Object o) {

		Profiler.recording = true;
		
		final long threadId = Thread.currentThread().getId();

		final long timeStamp = System.nanoTime();

		final EpisodeTracker myEpisode = Profiler.episode.get();

		// o must not be null, since its class name is read.
		myEpisode.newEventStart("invocationEventStart", o.getClass().getName(),
				null, null, null, threadId, timeStamp, null);

		Profiler.episode.set(myEpisode);

	}

	public static void invocationEventEnd(Object o) {

		final long threadId = Thread.currentThread().getId();

		final long timeStamp = System.nanoTime();

		final EpisodeTracker myEpisode = Profiler.episode.get();

		myEpisode.newEventEnd("invocationEventEnd", o.getClass().getName(),
				null, null, null, threadId, timeStamp, null);

		Profiler.episode.set(myEpisode);

	}

	/**
	 * Log the start of an instrumentation phase.
	 * 
	 */
	public static void instrumentationStart() {

		Profiler.recording = true;
		
		final long threadId = Thread.currentThread().getId();

		final long timeStamp = System.nanoTime();


		final EpisodeTracker myEpisode = Profiler.episode.get();
		
		myEpisode.newEventStart("instrumentationStart", null, null, null, null, threadId,
				timeStamp, null);

		Profiler.episode.set(myEpisode);

	}

	public static void instrumentationEnd() {

		final long threadId = Thread.currentThread().getId();
		final long timeStamp = System.nanoTime();

		final EpisodeTracker myEpisode = Profiler.episode.get();

		myEpisode.newEventEnd("instrumentationEnd", null, null, null, null, threadId, timeStamp, null);

		Profiler.episode.set(myEpisode);

	}

	
	/**
	 * Records the start of a call to an instrumented paint, listener or native IO method.
	 * 
	 * @param calledClass
	 * @param callerClass
	 * @param callerMethodName
	 * @param calledMethodName
	 * @param type
	 */
	public static void listenerCall(
			Object calledClass,
			String callerClass,
			String callerMethodName,
			String calledMethodName,
			String type) {

		if (Profiler.recording) {

		final long threadId = Thread.currentThread().getId();
		
		String className = "";
		String callType = "";

		// An unrecognised type leaves className and callType empty, so the event is logged as
		// plain "Call". The Component and EventListener casts throw ClassCastException if
		// calledClass is not of that type.
		if (type.equals("component")) {
			className = ((Component) calledClass).getClass().getName();
			callType = "paint";
		} else if (type.equals("jcomponent")) {
			className = ((Component) calledClass).getClass().getName();
			callType = "paint";
		} else if (type.equals("listener")) {
			className = ((EventListener) calledClass).getClass().getName();
			callType = "listener";
		} else if (type.equals("nativeIO")) {
			className = calledClass.getClass().getName();
			callType = "nativeIO";
		}

		final long timeStamp = System.nanoTime();
		
		String file = "";
		
		String errorStr = "";

		try {

			/*this will get the location of the jar file which contains the invoked method*/
			if (calledClass.getClass().getClassLoader() instanceof URLClassLoader) {
				// Lists every URL of the loader, not only the one holding the called class, each
				// followed by '#'. For example, two jars give "/a.jar#/b.jar#".
				URLClassLoader urlClass = (URLClassLoader)(calledClass.getClass().getClassLoader());

				URL[] urls = urlClass.getURLs();

				for (int i=0; i<urls.length; i++){
					file += urls[i].getPath() + "#";
				}

				errorStr = "URLClassloader";
			}
			else {
				// errorStr grows before each step, so the catch message names the step that
				// failed. A class with no class loader also takes this branch, since instanceof is
				// false for null.
				errorStr = "ProtectionDomain().";
				ProtectionDomain pd = calledClass.getClass().getProtectionDomain();
				errorStr = errorStr + "getCodeSource().";
				CodeSource cs = pd.getCodeSource();
				errorStr = errorStr + "getLocation().";
				URL url = cs.getLocation();
				errorStr = errorStr + "toExternalForm();";
				file = url.toExternalForm();				
			} 
			
		} catch (Exception ex){
			// Failures are written into the file field instead of propagating, so the call event
			// is still logged.
			file = ex.toString() + " ERROR OCCURRED AT: " + errorStr;
		}
		
		final EpisodeTracker myEpisode = Profiler.episode.get();

		// callerClass arrives slash-separated, so "javax/swing/JButton" becomes
		// "javax.swing.JButton". A null callerClass throws NullPointerException.
		myEpisode.newEventStart(callType+"Call", className, calledMethodName, callerClass.replace('/', '.'), callerMethodName, threadId, timeStamp, file);

		Profiler.episode.set(myEpisode);

		}

	}

	/**
	 * Records the return from a call to an instrumented paint, listener or native IO method.
	 * 
	 * @param calledClass
	 * @param callerClass
	 * @param callerMethodName
	 * @param calledMethodName
	 * @param type
	 */
	public static void listenerReturn(
			Object calledClass,
			String callerClass,
			String callerMethodName,
			String calledMethodName,
			String type) {

		if (Profiler.recording) {

		final long threadId = Thread.currentThread().getId();

		String className = "";
		String callType = "";

		if (type.equals("component")) {
			className = ((Component) calledClass).getClass().getName();
			callType = "paint";
		} else if (type.equals("jcomponent")) {
			className = ((Component) calledClass).getClass().getName();
			callType = "paint";
		} else if (type.equals("listener")) {
			className = ((EventListener) calledClass).getClass().getName();
			callType = "listener";
		} else if (type.equals("nativeIO")) {
			className = calledClass.getClass().getName();
			callType = "nativeIO";
		}

		final long timeStamp = System.nanoTime();

		final EpisodeTracker myEpisode = Profiler.episode.get();

		// Returns carry an empty location; only calls record where the class was loaded from.
		myEpisode.newEventEnd(callType+"Return", className, calledMethodName, callerClass.replace('/', '.'), callerMethodName, threadId, timeStamp, "");

		Profiler.episode.set(myEpisode);

		}

	}

}
