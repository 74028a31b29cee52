package usi.instrumentation;

/**
 * The agent's options; each constant is spelled exactly as the option is written after '/'.
 */
public enum InputKeywords {
	eventThreshold,
	longEpisodeThreshold,
	outputTraceDirectory,
	outputClassCache,
	inputClassCache,
	listCachedClasses,
	remoteTraceDirectory,
	samplingStepInMicroSeconds,
	samplingMaxStackDepth,
	fetchClassPath,
	samplingThresholdDivisor,
	classCheck,
	excludeListeners,
	excludeNatives,
	excludePaints,
	forceClassCacheRewrite,
	debug,
	help,
	createRemoteTraceDirectory,
	excludeDecisionCache,
	printInstrumentationCosts,
	enableStackDumpInLiLaTrace
}
