/*
 * Prints the agent's usage text and ends the VM, so help never returns to its caller. Each option
 * line pairs an InputKeywords constant, written after '/', with its meaning and its default.
 */
package usi.instrumentation;

/**
 * Text printed to the user by the agent.
 */
public class Message {

	/**
	 * Prints how the option string is written and every option, then ends the VM.
	 */
	public static void help() {
		// The defaults shown here are kept in step with the code's initial values by hand, such as
		// EpisodeTracker.sleepSlotDuration = 10000 µs for /samplingStepInMicroSeconds and
		// stackDepth = Integer.MAX_VALUE for 'A'. AgentIT looks for the /outputTraceDirectory=DIR
		// line. The last sentence restates the collision rule that premain enforces with its own
		// message.
		System.out.println(
				"Usage: -javaagent:<agent jar>=\"<options>\"\n"
				+ "Options are \"/option\" or \"/setting=value\" items separated by spaces.\n"
				+ "\n"
				+ "Trace\n"
				+ "  /outputTraceDirectory=DIR        write the trace to a file named with the start date and time\n"
				+ "                                   in the existing folder DIR (default: standard output)\n"
				+ "  /eventThreshold=N                episodes shorter than N ns are only counted, not written (default 0)\n"
				+ "  /excludeListeners                do not instrument listener calls\n"
				+ "  /excludePaints                   do not instrument paint calls\n"
				+ "  /excludeNatives                  do not instrument native IO calls\n"
				+ "  /excludeDecisionCache            do not reuse earlier decisions of the class analyses\n"
				+ "Sampling\n"
				+ "  /enableStackDumpInLiLaTrace      sample the stack of long episodes into the trace\n"
				+ "  /longEpisodeThreshold=N          an episode is long after N ns (default 250000000)\n"
				+ "  /samplingThresholdDivisor=D      sampling starts after longEpisodeThreshold / D ns (default 1)\n"
				+ "  /samplingStepInMicroSeconds=S    one sample every S µs (default 10000)\n"
				+ "  /samplingMaxStackDepth=K|A       at most K frames per sample, A for all (default A)\n"
				+ "Class cache\n"
				+ "  /outputClassCache=F              save the instrumented classes to F at exit and print statistics\n"
				+ "  /forceClassCacheRewrite          let /outputClassCache replace an existing F\n"
				+ "  /inputClassCache=F               serve instrumented classes from F\n"
				+ "  /classCheck                      instrument a cached class again when its bytes changed\n"
				+ "  /printInstrumentationCosts       print each class's instrumentation time (ns) at exit\n"
				+ "  /listCachedClasses=F             list the classes in F and exit\n"
				+ "Other\n"
				+ "  /fetchClassPath=CP               read class bytes for the analyses from CP (jars or folders\n"
				+ "                                   separated by the path separator)\n"
				+ "  /remoteTraceDirectory=DIR        remote trace folder, kept for the native trace module\n"
				+ "  /createRemoteTraceDirectory      create the remote trace folder (native trace module)\n"
				+ "  /debug                           name each class as it is instrumented\n"
				+ "  /help                            print this text and exit\n"
				+ "/outputClassCache, /listCachedClasses and /fetchClassPath cannot go together.");
		// Status 0 marks help as a normal end, unlike the -1 that Agent.exit uses for bad options,
		// which the process reports as 255.
		Runtime.getRuntime().exit(0);
	}
}
