package usi.instrumentation;

import java.util.Date;

/**
 * Static configuration for the instrumentation package. The protected fields are visible only
 * within the package and to subclasses.
 */
public class Settings {

	
	protected static int unique = 0;

	/**
	 * Start date and time, formatted as year-month-day-hour-minute-second.
	 * 
	 */
	protected static String dateandtime = String.format("%1$tY-%1$tm-%1$td-%1$tH-%1$tM-%1$tS", new Date());

	protected static boolean veryFirst = false;

	
	/**
	 * Path of the source hash class file.
	 */
	protected static String sourceHashClassFile = "";

	/**
	 * Path of the destination hash class file.
	 */
	protected static String destinationHashClassFile = "";

	protected static String CLASSPATH = "";
	
	/**
	 * If true, the instrumentation cost is printed.
	 */
	protected static boolean printInstrumentationCost = false;

	protected static boolean destinationSelected = false;

	protected static boolean sourceSelected = false;

	protected static boolean forceSelected = false;

	protected static boolean classVersionCheckSelected = false;


	/**
	 * Is true if debug information should be printed.
	 * 
	 */
	public static boolean debugSelected = false;

	protected static boolean parseOutputFile = false;

	protected static String parseOutputFileName = null;

	public static boolean fetch = false;

	/**
	 * A fixed 20000-element array, allocated when the class is initialized.
	 */
	protected static long[] instrumentationCosts = new long[20000];
	protected static int instrumentationCostCount = 0;

	public static boolean excludeNative = false;
	
	public static boolean excludePaint = false;
	
	public static boolean excludeListener = false;

	public static boolean decisionCache = true;

	public static boolean shutdownHookInvoked = false;

	public static String outputFile = "";
	
	public static String outputOnlyFileName = "";

	public static long samplingThresholdDivisor = 1;


}
