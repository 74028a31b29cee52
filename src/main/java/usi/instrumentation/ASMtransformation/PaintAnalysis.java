/*
 * Decides whether a class descends from java.awt.Component or javax.swing.JComponent by walking
 * its superclass chain through class files read from a loader. visitPaintClass resets the two
 * flags, and the walk sets whichever base it reaches first, so callers read isComponent or
 * isJComponent right after the call. Static caches keep the decision and base type per class when
 * Settings.decisionCache is set.
 */
package usi.instrumentation.ASMtransformation;

import java.io.InputStream;
import java.util.HashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

import usi.instrumentation.Settings;

public class PaintAnalysis  { 
	/**
	 * Per class, the decision reached; a present entry marks it as analysed.
	 */
	private static HashMap<String, Boolean> paintCheckedClass = new HashMap<String, Boolean>();

	/**
	 * For classes with a true result, "Component" or "JComponent" according to the flag that was
	 * set.
	 */
	private static HashMap<String, String> paintHashedType = new HashMap<String, String>();
	
	private boolean isComponent = false;
	
	private boolean isJComponent = false;
		
	public synchronized boolean visitPaintClass(String className, ClassLoader loader){	
		isComponent = false;
		isJComponent = false;
	
		return visitPaintClassReflex(className, loader);
	}
	
	private synchronized boolean visitPaintClassReflex(String className, ClassLoader loader){
		
		boolean result;
		className = className.replace('.','/');
		try{
			if (className.equals("java/lang/Object"))
				return false;
			
			// A JComponent subclass reaches javax/swing/JComponent first and stops there, so only
			// isJComponent is set for it.
			if(className.equals("java/awt/Component")){
				isComponent = true;
				return true;
			}
			
			if(className.equals("javax/swing/JComponent")){
				isJComponent = true;
				return true;
			}
			
			if (Settings.decisionCache && null != paintCheckedClass.get(className)){
			   
				if(paintHashedType.get(className).equals("Component"))
				  isComponent = true;
				else
				  isJComponent = true;
				
				return paintCheckedClass.get(className);
				
			}
			
			if(loader == null){
				loader = ClassLoader.getSystemClassLoader();				
			}
			
			InputStream inputCls = loader.getResourceAsStream(className + ".class");
			
			if(inputCls == null){
				return false;
			}
			
			ClassNode cnode = new ClassNode();
			
			ClassReader cr = new ClassReader(inputCls);
			inputCls.close();
			
			cr.accept(cnode, 0);
						
			// The superclass is resolved before the class is cached, so the flag set at the top of
			// the chain decides the stored type; any exception yields false.
			result = visitPaintClassReflex(cnode.superName, loader);
			
			if(result){ 
				if(isComponent){
                   paintHashedType.put(className, "Component");
				}
				else{
					   paintHashedType.put(className, "JComponent");
				}
			}
			paintCheckedClass.put(className, result);
			
			return result;
	
		}
		catch (Exception ex){
			return false;
		}
		
	}
	
	
	public boolean isJComponent(){
		return isJComponent;
	}
	
	public boolean isComponent(){
		return isComponent;
	}
}
