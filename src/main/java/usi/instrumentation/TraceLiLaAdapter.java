/*
 * Reads a tab-separated trace file line by line and writes a reduced copy to the same path with
 * "new" appended. The copy keeps only lines whose first field mentions listener or episode.
 */
package usi.instrumentation;

import java.io.RandomAccessFile;

public class TraceLiLaAdapter {

	public void adapt(String file) {

		try (RandomAccessFile rf = new RandomAccessFile(file, "r");
				RandomAccessFile wf = new RandomAccessFile(file+"new", "rw")) {
			// An older output file is emptied first, so none of its bytes remain.
			wf.setLength(0);
			String line;
			while ((line=rf.readLine())!=null) {


				String[] bustedLine = line.split("\t");
				if (bustedLine[0].contains("listener")) {
					// The fields are written in the order 0, 1, 4, 2, 5, 6. A listener line with
					// fewer than seven fields throws, and the catch below then ends the copy.
					wf.writeBytes(bustedLine[0]+"\t"+bustedLine[1]+"\t"+bustedLine[4]+"\t"+bustedLine[2]+"\t"+bustedLine[5]+"\t"+bustedLine[6]+"\n");					
				}
				else if (bustedLine[0].contains("episode")) {
					wf.writeBytes(bustedLine[0]+"\t"+bustedLine[1]+"\t"+bustedLine[2]+"\n");					
				}
			}


		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public static void main (String[] args ){

		new TraceLiLaAdapter().adapt ("C:\\trace1.txt");


	}
}
