/*
 * A serializable cache entry that pairs a class's original bytes with the bytes to load. It also
 * holds a decision flag saying whether instrumented bytes are kept.
 */
package usi.instrumentation;

import java.io.Serializable;

public class InstrumentedClassBytes implements Serializable{
	
	private static final long serialVersionUID = 3365119637252977286L;
	private byte[] instrumented_content;
	private byte[] original_content;
	private String className;
	private boolean decision;
	
	public InstrumentedClassBytes(byte[] instrumented_content, byte[] original_content,
			String className, boolean decision){
		this.className = className;
		this.decision = decision;
		this.original_content = original_content;
		// With decision false, the instrumented bytes are dropped and both fields point at the
		// original, so getInstrumented_content still returns loadable bytes.
		if(decision) this.instrumented_content = instrumented_content;
		else this.instrumented_content = original_content;
	}
	
	@Override
	public String toString(){
		// Produces the name, original length and instrumented length separated by tabs, for
		// example "Foo\t1200\t1850". A null instrumented array prints 0.
		if(instrumented_content != null)
			return className + 
				"\t" + original_content.length + "\t" + 
				instrumented_content.length;
		else 
			return className + 
				"\t" + original_content.length + "\t" + 
				0;
	}
	
	public byte[] getInstrumented_content() {
		return instrumented_content;
	}
	
	public byte[] getOriginal_content() {
		return original_content;
	}
	
	public String getClassName() {
		return className;
	}
	
	public boolean isDecision() {
		return decision;
	}	
}
