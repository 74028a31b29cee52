/*
 * Holds process-wide static timing statistics and has no methods of its own: an agent start stamp,
 * a first-initialization time, and five groups (with version check, without version check, from
 * cache, cache node creation, version check), each with start, stop, total, max and count fields.
 */
package usi.instrumentation;

public class Profile {

	public static long agentStartTimeStamp = -1;

	public static long veryFirstInitializationTime = 0;

	/**
	 * In every group the start, stop and max fields begin at -1, while the total and count fields
	 * begin at 0 so they can be added to directly.
	 */
	public static long withVersionCheckStartTime = -1;

	public static long withVersionCheckStopTime = -1;

	public static long withVersionCheckTotalTime = 0;

	public static long withVersionCheckMaxTime = -1;

	public static long withVersionCheckCount = 0;

	public static long withoutVersionCheckStartTime = -1;

	public static long withoutVersionCheckStopTime = -1;

	public static long withoutVersionCheckTotalTime = 0;

	public static long withoutVersionCheckMaxTime = -1;

	public static long withoutVersionCheckCount = 0;

	public static long fromCacheStartTime = -1;

	public static long fromCacheStopTime = -1;

	public static long fromCacheTotalTime = 0;

	public static long fromCacheMaxTime = -1;

	public static long fromCacheCount = 0;

	public static long createCacheNodeStartTime = -1;

	public static long createCacheNodeStopTime = -1;

	public static long createCacheNodeTotalTime = 0;

	public static long createCacheNodeMaxTime = -1;

	public static long createCacheNodeCount = 0;

	public static long versionCheckStartTime = -1;

	public static long versionCheckStopTime = -1;

	public static long versionCheckTotalTime = 0;

	public static long versionCheckMaxTime = -1;

	public static long versionCheckCount = 0;

}
