package usi.instrumentation;

/**
 * Utility class for measuring time. Used to instrument the listener call
 * itself.
 */
public final class PrintTime {

	/**
	 * How many times this class is called.
	 */
	public static long count = 0;

	/**
	 * Time at which any of methods of this class was called. The time should be
	 * as close as possible to the begin of a method.
	 */
	public static long startTime;

	/**
	 * Time at which any of methods of this class is about to end. The time
	 * should be as close as possible to the end of a method.
	 */
	public static long stopTime;

	/**
	 * Maximum time spent in this class.
	 */
	public static long maxTime;

	/**
	 * Total time spent in this class throughout the run of the application.
	 */
	public static long total = 0;

	/**
	 * Latency histogram. When calling any of the method of this class, the
	 * latency of the instrumentation is counted in the appropriate bucket.
	 */
	public static long profileLatencyCount[] = new long[11];

	static {
		for (int i = 0; i < profileLatencyCount.length; ++i) {
			profileLatencyCount[i] = 0;
		}
	}

	
	/**
	 * @see Profiler#push(String)
	 */
	public static synchronized void push(Object comment){
		
		// A non-String comment throws ClassCastException; null passes through the cast.
		Profiler.push((String) comment);
		
	}
	
	/**
	 * @see Profiler#listenerCall(Object, String, String, String, String)
	 * 
	 * @param calledClass
	 * @param callerClass
	 * @param callerMethodName
	 * @param calledMethodName
	 * @param type
	 */
	public static synchronized void start(Object calledClass, Object callerClass, Object callerMethodName, Object calledMethodName, Object type) {

		// The counter and the clock are read before the profiler call, so only that call falls
		// inside the measured interval. The fields are shared statics, which is why the method is
		// synchronized.
		PrintTime.count++;
		PrintTime.startTime = System.nanoTime();

		// A non-String argument throws ClassCastException here. At that point count and startTime
		// are already set, but stopTime, maxTime and total are not.
		Profiler.listenerCall(calledClass, (String) callerClass, (String) callerMethodName,  (String) calledMethodName, (String) type);

		PrintTime.stopTime = System.nanoTime();

		if (PrintTime.stopTime - PrintTime.startTime > PrintTime.maxTime)
			PrintTime.maxTime = PrintTime.stopTime - PrintTime.startTime;

		// Only calls longer than 1 ms are bucketed. Bucket 0 holds (1 ms, 10 ms], buckets 1 to 9
		// each cover a further 10 ms, and bucket 10 holds everything above 100 ms. A 25 ms call
		// (25,000,000 ns) lands in bucket 2.
		if (PrintTime.stopTime - PrintTime.startTime > 1000000) {
			if (PrintTime.stopTime - PrintTime.startTime > 10000000) {
				if (PrintTime.stopTime - PrintTime.startTime > 20000000) {
					if (PrintTime.stopTime - PrintTime.startTime > 30000000) {
						if (PrintTime.stopTime - PrintTime.startTime > 40000000) {
							if (PrintTime.stopTime - PrintTime.startTime > 50000000) {
								if (PrintTime.stopTime - PrintTime.startTime > 60000000) {
									if (PrintTime.stopTime - PrintTime.startTime > 70000000) {
										if (PrintTime.stopTime - PrintTime.startTime > 80000000) {
											if (PrintTime.stopTime - PrintTime.startTime > 90000000) {
												if (PrintTime.stopTime - PrintTime.startTime > 100000000) {
													PrintTime.profileLatencyCount[10]++;
												} else {
													PrintTime.profileLatencyCount[9]++;
												}
											} else {
												PrintTime.profileLatencyCount[8]++;
											}
										} else {
											PrintTime.profileLatencyCount[7]++;
										}
									} else {
										PrintTime.profileLatencyCount[6]++;
									}
								} else {
									PrintTime.profileLatencyCount[5]++;
								}
							} else {
								PrintTime.profileLatencyCount[4]++;
							}
						} else {
							PrintTime.profileLatencyCount[3]++;
						}
					} else {
						PrintTime.profileLatencyCount[2]++;
					}
				} else {
					PrintTime.profileLatencyCount[1]++;
				}
			} else {
				PrintTime.profileLatencyCount[0]++;
			}
		}

		// The total also includes calls of 1 ms or less, which no bucket counts.
		PrintTime.total += PrintTime.stopTime - PrintTime.startTime;

	}

	/**
	 * see {@link Profiler#listenerReturn(Object, String, String, String, String)}
	 * 
	 * @param calledClass
	 * @param callerClass
	 * @param callerMethodName
	 * @param calledMethodName
	 * @param type
	 */
	public static synchronized void stop(Object calledClass,
			Object callerClass, Object callerMethodName,
			Object calledMethodName, Object type) {

		// Mirrors start, but for listenerReturn. It shares count, maxTime, total and the
		// histogram, so these figures mix calls and returns.
		PrintTime.count++;
		PrintTime.startTime = System.nanoTime();

		Profiler.listenerReturn(calledClass, (String) callerClass, (String) callerMethodName, (String) calledMethodName, (String) type);

		PrintTime.stopTime = System.nanoTime();

		if (PrintTime.stopTime - PrintTime.startTime > PrintTime.maxTime)
			PrintTime.maxTime = PrintTime.stopTime - PrintTime.startTime;

		// Same bucket bounds as in start.
		if (PrintTime.stopTime - PrintTime.startTime > 1000000) {
			if (PrintTime.stopTime - PrintTime.startTime > 10000000) {
				if (PrintTime.stopTime - PrintTime.startTime > 20000000) {
					if (PrintTime.stopTime - PrintTime.startTime > 30000000) {
						if (PrintTime.stopTime - PrintTime.startTime > 40000000) {
							if (PrintTime.stopTime - PrintTime.startTime > 50000000) {
								if (PrintTime.stopTime - PrintTime.startTime > 60000000) {
									if (PrintTime.stopTime - PrintTime.startTime > 70000000) {
										if (PrintTime.stopTime - PrintTime.startTime > 80000000) {
											if (PrintTime.stopTime - PrintTime.startTime > 90000000) {
												if (PrintTime.stopTime - PrintTime.startTime > 100000000) {
													PrintTime.profileLatencyCount[10]++;
												} else {
													PrintTime.profileLatencyCount[9]++;
												}
											} else {
												PrintTime.profileLatencyCount[8]++;
											}
										} else {
											PrintTime.profileLatencyCount[7]++;
										}
									} else {
										PrintTime.profileLatencyCount[6]++;
									}
								} else {
									PrintTime.profileLatencyCount[5]++;
								}
							} else {
								PrintTime.profileLatencyCount[4]++;
							}
						} else {
							PrintTime.profileLatencyCount[3]++;
						}
					} else {
						PrintTime.profileLatencyCount[2]++;
					}
				} else {
					PrintTime.profileLatencyCount[1]++;
				}
			} else {
				PrintTime.profileLatencyCount[0]++;
			}
		}

		PrintTime.total += PrintTime.stopTime - PrintTime.startTime;

	}
}
