package usi.instrumentation;

import java.io.File;

/**
 * Names the trace file after the date and time the agent started.
 */
public class FileNames {

	/**
	 * Returns the trace file's path in directory and stores its bare name in
	 * Settings.outputOnlyFileName. The directory may come with or without a trailing slash.
	 */
	public static String getFullTraceOutputName(String directory, String dateandtime) {
		Settings.outputOnlyFileName = "trace-" + dateandtime + ".txt";
		return new File(directory, Settings.outputOnlyFileName).getPath();
	}
}
