/*
 * Decides whether a class or any of its superclasses declares native methods, reading class bytes
 * through a class loader and collecting native method names into nativeMethodsList.
 * visitIONativeClass skips some package prefixes and starts a recursive walk up the superclass
 * chain. Decisions are cached in static maps shared by all instances and consulted only when
 * Settings.decisionCache is set.
 */
package usi.instrumentation.ASMtransformation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import usi.instrumentation.Settings;

public class NativeAnalysis implements Opcodes {

	/**
	 * Per class, the decision returned; a present entry marks the class as already analysed.
	 */
	private static HashMap<String, Boolean> nativeCheckedClass = new HashMap<String, Boolean> ();
	
	/**
	 * Per class, the native method list recorded, merged into the current list on a cache hit.
	 */
	private static HashMap<String, ArrayList<String>> nativeHashedMethods = new HashMap<String, ArrayList<String>>();
	
	private ArrayList<String> nativeMethodsList = new ArrayList<String>();
	
	public ArrayList<String> getNativeMethodsList(){
		return nativeMethodsList;
	}

	public synchronized boolean visitIONativeClass(String cn, ClassLoader loader){		
		// A new list on each call, so the list reflects only the most recent class visited and the
		// lists already cached under earlier classes are kept.
		nativeMethodsList = new ArrayList<String>();
	
		if(!cn.startsWith("apple/") &&
		   !cn.startsWith("com/sun/") &&
		   !cn.startsWith("sun/misc/") && 
		   !cn.startsWith("sun/font/") &&
		   !cn.startsWith("java/lang/") &&
		   !cn.startsWith("java/util/zip") &&
		   !cn.startsWith("sun/security") &&
		   !cn.startsWith("java/security") && 
		   !cn.startsWith("org/eclipse/core/internal")) {
		   return visitIONativeReflex(cn, loader);
		}
		else
			return false;
	}
	
	private synchronized boolean visitIONativeReflex(String className, ClassLoader loader){
		
		boolean results;
		className = className.replace('.','/');
		try{
		
			if (className.equals("java/lang/Object"))
				return false;
			
			// On a cache hit the stored names are merged without duplicates and the stored
			// decision returned, skipping the class read.
			if (Settings.decisionCache && null != nativeCheckedClass.get(className)){
				
				ArrayList<String> methods = nativeHashedMethods.get(className);				
				
				if(null != methods){
					for(int i = 0; i < methods.size(); i++)
						if(nativeMethodsList.indexOf(methods.get(i)) == -1)
				 		   nativeMethodsList.add(methods.get(i));
					 } 
				return nativeCheckedClass.get(className);
			}
			
			//if loader == null we are loading classes in bootstrap
			if (loader == null){
				loader = ClassLoader.getSystemClassLoader();				
			}
		
			InputStream inputCls = loader.getResourceAsStream(className+".class");
			
			// A class whose bytes cannot be found counts as having no native methods.
			if (inputCls == null){
				return false;
			}
			
			ClassNode cn = new ClassNode();
			
			ClassReader cr = new ClassReader(inputCls);
			inputCls.close();
			
			cr.accept(cn, 0);
			
			// The superclass is visited first, so its cached list holds its own names and those of
			// its ancestors, never those of the subclass that reached it; the walk stops at
			// java/lang/Object, and any exception yields false.
			results = visitIONativeReflex(cn.superName, loader);
			
			for(Iterator<MethodNode> methodList = cn.methods.iterator();
	            methodList.hasNext();
	            )
			{
			   MethodNode mn = methodList.next();			   
			   // Only ACC_NATIVE methods are collected, by name alone, so overloads appear once.
			   if ((mn.access & Opcodes.ACC_NATIVE) > 0){
			  	 if(nativeMethodsList.indexOf(mn.name) == -1)
			         nativeMethodsList.add(mn.name);
			   }
			}
			// A copy is cached, so later additions to the current list do not reach the entry.
			nativeHashedMethods.put(className, new ArrayList<String>(nativeMethodsList));
			
			
			
			if(nativeMethodsList.size() > 0 || (results == true))
				{
					nativeCheckedClass.put(className, true);
					return true;
				}	
			else{
				nativeCheckedClass.put(className, false);
				return false;
			}
			
		}
		catch (Exception ex){
			return false;	
		}
		
	}
	
	
	
}
