/*
 * Returns the bytes a class should load with, using a shared map from class name to
 * InstrumentedClassBytes. A class not yet in the map is instrumented through InstrumentUSI with
 * the exclusion flags from Settings, then stored. A cached class is served from the map,
 * optionally after its bytes are compared with the stored original to detect a changed version.
 * Every path records counts, totals and maximum nanosecond durations in Profile's static fields.
 * The public methods are synchronized on the instance, so those updates do not interleave between
 * calls through the same object.
 */
package usi.instrumentation;

import java.util.concurrent.ConcurrentHashMap;

import usi.instrumentation.ASMtransformation.InstrumentUSI;

public class InstrumentClass {

	/**
	 * Always instruments and stores the entry with decision true, replacing any earlier entry for
	 * that name. The returned array is the instrumented one.
	 */
	private synchronized byte[] createCacheNode(
			ConcurrentHashMap<String, InstrumentedClassBytes> localCache,
			String className, byte[] classfileBuffer,
			ClassLoader loader, InstrumentUSI currentInst) {
		byte[] instrumentedClass = 
			currentInst.instrumentClass(classfileBuffer, loader,
					Settings.excludeListener, Settings.excludePaint, Settings.excludeNative);
			localCache.put(className, 
					new InstrumentedClassBytes(instrumentedClass,classfileBuffer, className,true));
		return instrumentedClass;
	}
	
	public synchronized byte[] instrumentClassWithVersionCheck(
			byte[] classfileBuffer, 
			String className, 
			ClassLoader loader,
			ConcurrentHashMap<String,InstrumentedClassBytes> cache,
			InstrumentUSI currentInst){
		byte[] instrumentedClass = classfileBuffer;
		if(cache.containsKey(className)){
			boolean sameVersion = true;
			byte[] original_content = cache.get(className).getOriginal_content();
			Profile.versionCheckCount+=1;
			Profile.versionCheckStartTime = System.nanoTime();
			// A different length, or any differing byte at the same length, marks the class as a
			// new version. The loop checks every byte, even after a mismatch.
			if(classfileBuffer.length != original_content.length){
				sameVersion = false;
			} else {
				for (int i=0; i<classfileBuffer.length; i++){
					if(classfileBuffer[i] != original_content[i]){
						sameVersion = false;
					}
				}
			}
			Profile.versionCheckStopTime = System.nanoTime();
			// Only the slowest comparison is kept as the maximum, while the total adds every one,
			// so the average is total divided by versionCheckCount.
			if((Profile.versionCheckStopTime - Profile.versionCheckStartTime) > Profile.versionCheckMaxTime){
				Profile.versionCheckMaxTime = (Profile.versionCheckStopTime - Profile.versionCheckStartTime);
			}
			Profile.versionCheckTotalTime += (Profile.versionCheckStopTime - Profile.versionCheckStartTime);
			// When the cached entry's decision is false, neither branch runs and the incoming
			// bytes are returned unmodified, whether or not the version matched.
			if(cache.get(className).isDecision()){
				if(sameVersion){
					Profile.fromCacheCount+=1;
					Profile.fromCacheStartTime = System.nanoTime();
					try{
						instrumentedClass = cache.get(className).getInstrumented_content();
					} finally {
						Profile.fromCacheStopTime = System.nanoTime();
						if((Profile.fromCacheStopTime - Profile.fromCacheStartTime) > Profile.fromCacheMaxTime){
							Profile.fromCacheMaxTime = (Profile.fromCacheStopTime - Profile.fromCacheStartTime);
						}
						Profile.fromCacheTotalTime += (Profile.fromCacheStopTime - Profile.fromCacheStartTime);
					}
				} else {
					// A changed class is instrumented again and its entry replaced, so the cache
					// then holds the new original for the next comparison.
					Profile.createCacheNodeCount+=1;
					Profile.createCacheNodeStartTime = System.nanoTime();
					try{
						instrumentedClass = createCacheNode(cache, className, classfileBuffer,
							loader, currentInst);
					} finally {
						Profile.createCacheNodeStopTime = System.nanoTime();
						if((Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime) >
								Profile.createCacheNodeMaxTime){
							Profile.createCacheNodeMaxTime = 
								(Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime);
						}
						Profile.createCacheNodeTotalTime += 
							(Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime);
					}
				}
			}
			
		} else {
			Profile.createCacheNodeCount+=1;
			Profile.createCacheNodeStartTime = System.nanoTime();
			try{
				instrumentedClass = createCacheNode(cache, className, classfileBuffer,
					loader, currentInst);
			} finally {
				Profile.createCacheNodeStopTime = System.nanoTime();
				if((Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime) >
						Profile.createCacheNodeMaxTime){
					Profile.createCacheNodeMaxTime = 
						(Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime);
				}
				Profile.createCacheNodeTotalTime += 
					(Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime);
			}
		}
		return instrumentedClass;
	}
	
	/**
	 * Trusts the cache by name alone. A hit returns the stored instrumented bytes even if the
	 * incoming class differs, and a hit with decision false returns the incoming bytes.
	 */
	public synchronized byte[] instrumentClassWithoutVersionCheck(
			byte[] classfileBuffer, 
			String className, 
			ClassLoader loader,
			ConcurrentHashMap<String,InstrumentedClassBytes> cache,
			InstrumentUSI currentInst){
		byte[] instrumentedClass = classfileBuffer;
		if(cache.containsKey(className)){
			if(cache.get(className).isDecision()){
				Profile.fromCacheCount+=1;
				Profile.fromCacheStartTime = System.nanoTime();
				try{
					instrumentedClass = cache.get(className).getInstrumented_content();
				} finally {
					Profile.fromCacheStopTime = System.nanoTime();
					if((Profile.fromCacheStopTime - Profile.fromCacheStartTime) > Profile.fromCacheMaxTime){
						Profile.fromCacheMaxTime = (Profile.fromCacheStopTime - Profile.fromCacheStartTime);
					}
					Profile.fromCacheTotalTime += (Profile.fromCacheStopTime - Profile.fromCacheStartTime);
				}
			}
		} else {
			// Timing is recorded in finally, so the counter and durations are updated even when
			// instrumentation throws.
			Profile.createCacheNodeCount+=1;
			Profile.createCacheNodeStartTime = System.nanoTime();
			try{
				instrumentedClass = createCacheNode(cache, className, classfileBuffer,
					loader, currentInst);
			} finally {
				Profile.createCacheNodeStopTime = System.nanoTime();
				if((Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime) >
						Profile.createCacheNodeMaxTime){
					Profile.createCacheNodeMaxTime = 
						(Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime);
				}
				Profile.createCacheNodeTotalTime += 
					(Profile.createCacheNodeStopTime - Profile.createCacheNodeStartTime);
			}
		}
		return instrumentedClass;
	}
}
