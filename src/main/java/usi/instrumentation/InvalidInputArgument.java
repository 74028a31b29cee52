/*
 * Signals a bad agent argument. The text is built once with a pointer to /help and is returned
 * only by toString, since no message is passed to the superclass.
 */
package usi.instrumentation;

public class InvalidInputArgument extends Exception {

	private static final long serialVersionUID = 1310458393954821125L;
	private final String message;
	
	public InvalidInputArgument(String message){
		this.message = "Invalid agrument " + message + "\nTo see the usage please invoke agent with /help option";
	}
	
	@Override
	public String toString(){
		return message;
	}
}
