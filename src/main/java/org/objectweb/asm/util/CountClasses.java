/*
 * Counts, over compiled classes, how many reach java/util/EventListener through their superclass
 * and interface chains, and how many declare add...Listener methods. instrumentClass reads a class
 * file with ASM and calls visitClass, which climbs the superclass chain and hands each implemented
 * interface to visitInterface; visitInterface recurses through super-interfaces and sets the
 * shared isEventListener flag on a match. Referenced types are read from .class files under
 * javaClassPath, and instrumentClass clears the flag after each class, so classes must be handled
 * one at a time. main instead counts distinct class names in a class-loading trace file.
 */
package org.objectweb.asm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class CountClasses implements Opcodes {

	private static final String javaClassPath = "C:\\CLASSES";
	/**
	 * Set by visitInterface when a chain reaches java/util/EventListener. It carries the answer
	 * out of the recursion and is cleared by instrumentClass after each class.
	 */
	private boolean isEventListener = false;
	/**
	 * When true, the visit methods print each interface and file they handle.
	 */
	private boolean debug = false;
	
	/**
	 * Event-listener counts, split by whether the matching type is an interface, abstract or
	 * concrete; bumped only by instrumentClass.
	 */
	private int numEventInterfaceListeners = 0;
	private int numEventClassListeners = 0;
	private int numEventAbstractListeners = 0;
	
	/**
	 * Totals for every class that instrumentClass reads without error, listener or not.
	 */
	private int numClasses = 0;
	private int numInterfaces = 0;
	private int numAbstract = 0;
	
	/**
	 * Bumped by countObserverables, split by whether the type is an interface.
	 */
	private int numObserverInterfaces = 0;
	private int numObserverClasses = 0;
	
	/**
	 * No code resets the counters, so each call prints the totals gathered so far.
	 */
	public void printStatistics() {
		System.out.println("Number of class event listeners: "+numEventClassListeners);	
		System.out.println("Number of abstract event listeners: "+numEventAbstractListeners);
		System.out.println("Number of interface event listeners: "+numEventInterfaceListeners);
		System.out.println("Number of class observers: "+numObserverClasses);
		System.out.println("Number of interface observers: "+numObserverInterfaces);
		System.out.println("Number of abstract classes: "+numAbstract);
		System.out.println("Number of normal classes: "+numClasses);
		System.out.println("Number of interfaces: "+numInterfaces);
	}
	
	/**
	 * Reads a class file into a new ClassNode and closes the file.
	 */
	private static ClassNode readClass(String fileName) throws IOException {
		ClassNode cn = new ClassNode();
		try (InputStream in = new FileInputStream(fileName)) {
			new ClassReader(in).accept(cn, 0);
		}
		return cn;
	}

	/**
	 * Depth-first walk that passes every file ending in .class under the given directory to
	 * instrumentClass.
	 */
	private void traverseAndInstrument(final File currentFile) {
		if (currentFile.isDirectory()) {
			for (final File f : currentFile.listFiles()) {
				this.traverseAndInstrument(f);
			}
		}
		else {
			if (currentFile.getName().endsWith(".class")) {
				this.instrumentClass(currentFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns true only when the name itself is java/util/EventListener; results from deeper
	 * levels are dropped, so callers read isEventListener instead. A type that cannot be read
	 * prints a message and ends that branch with false, leaving the flag as it was.
	 */
	public boolean visitInterface(String currentInterface) {
		String windowsLikeInterfacePathAndName = currentInterface;
		try{
			// Checked before any file is read, so the class file of EventListener itself is never
			// needed.
			if (currentInterface.equals("java/util/EventListener")) {
				this.isEventListener = true;
				return true;
			}
			windowsLikeInterfacePathAndName = CountClasses.javaClassPath+"\\"+windowsLikeInterfacePathAndName.replace("/", "\\")+".class";
			ClassNode cn = readClass(windowsLikeInterfacePathAndName);
			
			for (int cnt=0; cnt < cn.interfaces.size(); cnt++) {
				if (debug)
					System.out.println("Found interface: "+cn.interfaces.get(cnt));
				this.visitInterface(cn.interfaces.get(cnt));
			}
			
			if (debug)
			System.out.println("Parsed interface: "+windowsLikeInterfacePathAndName);
			
			return false;
		}
		catch (Exception ex){
			System.out.println("INTERFACE NOT FOUND: "+windowsLikeInterfacePathAndName);
		}
		return false;
	}
	
	/**
	 * Climbs from className through its superclasses, visiting interfaces at each level, and
	 * returns the flag once the chain ends at java/lang/Object or at an interface. A class or
	 * superclass that cannot be read prints a message and yields false.
	 */
	public boolean visitClass(String className) {
		String windowsLikeClassPathAndName = className;
		try {
			boolean passThrough = false;
			windowsLikeClassPathAndName = CountClasses.javaClassPath+"\\"+windowsLikeClassPathAndName.replace("/", "\\")+".class";
			ClassNode cn = readClass(windowsLikeClassPathAndName);
			
			
			if (debug)
			System.out.println("Looking for a file: "+windowsLikeClassPathAndName);
			
			/*
			** If not an interface
			*/
			if ((cn.access & Opcodes.ACC_INTERFACE) <= 0) {
				/*
				** Loop through all interfaces of this class
				*/
				for (int cnt=0; cnt < cn.interfaces.size(); cnt++) {
					if (debug)
					System.out.println("Interface"+cnt+" "+cn.interfaces.get(cnt));
					this.visitInterface(cn.interfaces.get(cnt));
				}
			}
			else {
				// An interface has no superclass to climb, so it goes through visitInterface under
				// its own name and the walk stops at this level.
				this.visitInterface(cn.name);
				passThrough = true;
			}
			
			// Example: for C extends B extends Object, the calls are visitClass(C), visitClass(B),
			// visitClass(java/lang/Object), and the last returns whatever the flag holds by then.
			if (cn.name.equals("java/lang/Object") ||
			    passThrough == true) {
					if (this.isEventListener) {
						return true;
					} else {
						return false;
					}
			}
			else {
				
				// Superclass names that start with '[' are printed before being followed.
				if (cn.superName.startsWith("[")) {
					System.out.println("Super class: "+cn.superName);
				}
				return this.visitClass(cn.superName);
			}
		}
		catch (Exception ex){
			System.out.println("CLASS NOT FOUND: "+windowsLikeClassPathAndName);
		}
		return false;
	}
	
	/**
	 * Reads one class file, reports and counts it if it reaches EventListener, and adds it to the
	 * interface, abstract or class total unless an exception occurs first.
	 */
	public void instrumentClass(String currentClass) {
		try {
			ClassNode cn = readClass(currentClass);
			
			if (this.visitClass(cn.name) == true) {
				System.out.println("Class "+cn.name+" belongs to EventListeners");
				
				
				// The interface bit is tested first, so an interface, which class files also mark
				// abstract, is counted only as an interface.
				if ((cn.access & Opcodes.ACC_INTERFACE) > 0) 
					numEventInterfaceListeners++;
				else
				if ((cn.access & Opcodes.ACC_ABSTRACT) > 0) 
					numEventAbstractListeners++;
				else
					numEventClassListeners++;
				
				
				
			}
			// Cleared here so the next class starts with the flag unset, since the flag is shared
			// by all visits.
			isEventListener = false;
			

			
			if ((cn.access & Opcodes.ACC_INTERFACE) > 0) 
				numInterfaces++;
			else
			if ((cn.access & Opcodes.ACC_ABSTRACT) > 0) 
				numAbstract++;
			else
				numClasses++;
			
			
		} catch(Exception ex) {
			System.out.println("ERROR IN: "+currentClass);
		}
	}
	
	/**
	 * Marks a class as observer if any method name starts with add and ends with Listener, e.g.
	 * addActionListener; a class counts at most once even with several such methods, though a
	 * message prints for each match.
	 */
	public void countObserverables(String currentClass) {
		try {
			ClassNode cn = readClass(currentClass);
			
			Iterator<MethodNode> methodList = cn.methods.iterator();
			boolean classIsObserver = false;
			while (methodList.hasNext()) {
				MethodNode mn = methodList.next();
				if (mn.name.endsWith("Listener") &&
					mn.name.startsWith("add")) {
					System.out.println("Class "+cn.name+" is an observer");
					classIsObserver = true;
				}
			}
			
			if (classIsObserver) {
				if ((cn.access & Opcodes.ACC_INTERFACE) > 0)
					numObserverInterfaces++;
				else
					numObserverClasses++;
			}
			
		} catch (Exception ex) {
			System.out.println("ERROR IN: "+currentClass);
		}
	}
	
	
	public static void main (String[] args) {
		CountClasses cc = new CountClasses();
		cc.CountClassesFromTraceFiles("C:\\aaa.bbb");
	}
	
	/**
	 * Lines starting with [Load lose their first eight characters, and the text before the first "
	 * from" becomes the key; if the text from the ninth character is "a.B from x.jar", the key is
	 * "a.B". The map acts as a set, so repeated loads count once; any exception is swallowed and
	 * nothing prints.
	 */
	public void CountClassesFromTraceFiles(String source) {
		try {
			HashMap<String, String> classes = new HashMap<>();
			try (RandomAccessFile ra = new RandomAccessFile(source, "r")) {
			String currentLine, className = "";
			while ( (currentLine = ra.readLine()) != null) {
				if (currentLine.startsWith("[Load")) {
					currentLine = currentLine.substring(8);
					if (currentLine.contains(" from")) {
						className = currentLine.substring(0, currentLine.indexOf(" from"));
						classes.put(className, "");
						
					}
				}
			}
			System.out.println(classes.size());
			}
			
		} catch(Exception ex){}
	}
}
