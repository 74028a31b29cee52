/*
 * Mutable holder pairing a found flag with a list of method-name strings, both public fields set
 * together by the constructor.
 */
package usi.instrumentation;

import java.util.ArrayList;

public class Bulb {

	public boolean listenerFound;

	public ArrayList<String> potentialMethods;

	public Bulb(boolean listenerFound, ArrayList<String> potentialMethods) {
		this.listenerFound = listenerFound;
		this.potentialMethods = potentialMethods;
	}

}
