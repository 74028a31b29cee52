/*
 * Turns a trace file into GC pause durations in nanoseconds, written to an output file. On "#@#"
 * VM log lines it remembers the GCStart timestamp and writes each GCEnd minus that start, one per
 * line. On lines ending "secs]" it converts a seconds value, tab-terminated.
 */
package usi.instrumentation.tracetool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class NativeTraceAnalyzer {
	
	public void arrange(String trace, String output) {
		try (BufferedReader nativeTrace = new BufferedReader(
					new FileReader(trace));
				BufferedWriter after = new BufferedWriter(new FileWriter(output))) {
			String nativeLine;
			String[] split;
			// gcStartTime begins at 0, so a GCEnd before any GCStart writes its raw timestamp.
			long gcPause, gcStartTime=0;
			while ((nativeLine = nativeTrace.readLine()) != null) {

				//VM logs
				if(nativeLine.startsWith("#@#")){
					split = nativeLine.split("#@#");
					// The text between "#@#" and "@#@" is the log entry; its third tab field is
					// the timestamp.
					split = split[1].split("@#@");
					System.out.println(split[0]);
					if(split[0].contains("GCStart:"))
						gcStartTime = Long.valueOf(split[0].split("\t")[2]);
					if(split[0].contains("GCEnd:")){
						gcPause = Long.valueOf(split[0].split("\t")[2])-gcStartTime;
						after.write(gcPause+"\n");
					}	
				}
				
				//GC only time logs
				if(nativeLine.endsWith("secs]")){
					String tokens[] = nativeLine.split(" ");
					System.out.println(tokens[tokens.length-2]);
					// The second-to-last space token is seconds; 0.0012 truncates to 1200000 ns.
					Double duration = Double.valueOf(tokens[tokens.length-2]); 
					after.write((long)(duration*1000000000l)+"\t");
					
				}
			}
		} catch (IOException ex) {
			// Any read or write failure prints only "A"; the streams are closed and what was
			// written before it is kept.
			System.out.println("A");
		}
	}
	
	public static void main(String[] args){
		NativeTraceAnalyzer nta = new NativeTraceAnalyzer();
		nta.arrange("/Users/someuser/Desktop/LiLa/JVMTI module/GCResults2", 
				"/Users/someuser/Desktop/LiLa/JVMTI module/outputGCResults.txt");
	}
}
