/*
 * Turns the agent's argument string into settings. parseInput splits it into "/option" or
 * "/setting=value" tokens, parse maps each name to an InputKeywords constant, and the token's form
 * picks setOptionVariable for flags or setSettingsVariable for values. Both handlers write
 * straight into static fields of Settings, Profiler and EpisodeTracker, so the parsed state is
 * global and a later token overwrites an earlier one. hasInputCollisions is then checked against
 * the flags those writes set.
 */
package usi.instrumentation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class InputParser {

	/**
	 * Matching is exact and case-sensitive against each constant's toString. The index is the
	 * 1-based token position and is used only in the exception text.
	 */
	public static InputKeywords parse(String input, String index) throws InvalidInputArgument{
		for(InputKeywords current: InputKeywords.values()){
			if(current.toString().equals(input)){
				return current;
			}
		}
		throw new InvalidInputArgument(index);
	}
	
	private static void setSettingsVariable(InputKeywords currentKeyword, String commandValue) 
			throws NullPointerException, IOException, NumberFormatException{
		// Keywords that belong to options fall through to default here and are ignored, so
		// "/debug=1" does nothing.
		switch(currentKeyword){
		case eventThreshold: {
				Profiler.threshold = Integer.parseInt(commandValue);
			} break;
		case longEpisodeThreshold: {
				Profiler.longLatencyThreshold = Integer.parseInt(commandValue);
				// This value is recomputed here and again when the divisor is set, so the two
				// tokens may come in either order. With threshold 1000 and divisor 3, the long
				// division gives 333; a divisor of 0 throws ArithmeticException.
				EpisodeTracker.samplingLongLatencyThreshold = 
						(Profiler.longLatencyThreshold / Settings.samplingThresholdDivisor);
			} break;
		case outputTraceDirectory: {
				Settings.outputFile = FileNames.getFullTraceOutputName(commandValue, Settings.dateandtime);
				Profiler.outputFileHandler = new FileWriter(new File(Settings.outputFile));				
			    EpisodeTracker.nativeOutputFileName = Settings.outputOnlyFileName; 
			    EpisodeTracker.nativeOutputDirectory = commandValue;
			    // Ensures a trailing slash so file names can be appended directly; for example,
			    // "out" becomes "out/".
			    if(!EpisodeTracker.nativeOutputDirectory.endsWith("/"))
			    	EpisodeTracker.nativeOutputDirectory += "/";
			} break;
		case outputClassCache:  {
				Settings.destinationHashClassFile = commandValue;
				Settings.destinationSelected = true;
			} break;
		case inputClassCache: {
				Settings.sourceHashClassFile = commandValue;
				Settings.sourceSelected = true;					
			} break;
		case listCachedClasses: {
				Settings.parseOutputFile = true;
				Settings.parseOutputFileName = commandValue;
			} break;
	    case remoteTraceDirectory: {
				EpisodeTracker.nativeOutputRemoteDirectory = commandValue;
			} break;
	    case samplingStepInMicroSeconds: {
	    		EpisodeTracker.sleepSlotDuration = Long.valueOf(commandValue);
	    	} break;
		case samplingMaxStackDepth: {
				// The value "A" leaves the existing stack depth unchanged.
				if(!commandValue.equals("A")){
					EpisodeTracker.stackDepth = Integer.valueOf(commandValue);
				}
			} break;
		case fetchClassPath: {
				Settings.CLASSPATH = commandValue;
				Settings.fetch = true;
			} break;
		case samplingThresholdDivisor:{
				Settings.samplingThresholdDivisor = Long.valueOf(commandValue);
				EpisodeTracker.samplingLongLatencyThreshold = 
						(Profiler.longLatencyThreshold / Settings.samplingThresholdDivisor);
			} break;
		default:
			break;
		}
	}
	
	private static void setOptionVariable(InputKeywords currentKeyword){
		switch(currentKeyword){
		case classCheck: {
				Settings.classVersionCheckSelected = true; 
			} break;
		case excludeListeners:{
				Settings.excludeListener = true;
			} break;
		case excludeNatives:{
				Settings.excludeNative = true;
			} break;
		case excludePaints:{
				Settings.excludePaint = true;
			} break;
		case forceClassCacheRewrite: {
				Settings.forceSelected = true;
			} break;
		case debug:	{
				Settings.debugSelected = true;
			} break;
		case help: {
				Message.help();
			} break;
	    case createRemoteTraceDirectory: {
	    		EpisodeTracker.createDirectory = 1L;
	    	} break;
		case excludeDecisionCache: {
				Settings.decisionCache = false;
			} break;
		case printInstrumentationCosts:	{
				Settings.printInstrumentationCost = true;
			} break;
	    case enableStackDumpInLiLaTrace: {
	    		EpisodeTracker.enableStackDumpInLiLaTrace = true;
	    	} break;
		default:
			break;
		}
	}
	
	// Arguments have the form "/option" or "/setting=value", separated by spaces.
	public static void parseInput(String agentArgs) 
			throws InvalidInputArgument, IOException, NumberFormatException{
		InputKeywords currentKeyword;
		String command = "";
		String commandValue = null;
		// Splitting on single spaces yields empty tokens wherever spaces repeat. They are skipped
		// below but still count toward the position i+1 reported in errors.
		String[] argument = agentArgs.split(" ");
		for(int i=0; i < argument.length; i++){
			if(argument[i] == null || argument[i].equals("")){
				continue;
			}
			argument[i] = argument[i].replaceAll(" ", "");				
			if(argument[i].charAt(0) != '/'){
				throw new InvalidInputArgument(String.valueOf(i+1));
			} else {
				if(argument[i].indexOf('=') == -1){
					command = argument[i].substring(1);
					commandValue = null;
				} else {
					// Only the first '=' separates name from value, so "/x=a=b" gives the value
					// "a=b". "/x=" gives an empty value, which the numeric settings reject with
					// NumberFormatException.
					command = argument[i].substring(1,argument[i].indexOf('='));
					commandValue = argument[i].substring(argument[i].indexOf('=') + 1);
				}
				currentKeyword = parse(command, String.valueOf(i+1));
				// Only the presence of '=' chooses the handler, so a settings keyword given
				// without a value goes to setOptionVariable and is ignored.
				if(commandValue != null)
					setSettingsVariable(currentKeyword, commandValue);
				else 
					setOptionVariable(currentKeyword);
			}
		}
	}
	
	/**
	 * Returns true when any two of these were requested together: the class-cache output, the
	 * cached-class listing and the class-path fetch.
	 */
	public static boolean hasInputCollisions(){
		if(
			(
				(Settings.destinationSelected && Settings.parseOutputFile)
			)   ||
			(
				(Settings.destinationSelected && Settings.fetch) 
			) ||
			(
				(Settings.parseOutputFile && Settings.fetch)
			)
		){
			return true;
		} else return false;
	}
}
