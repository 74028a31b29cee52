package usi.instrumentation.ASMtransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import usi.instrumentation.Bulb;
import usi.instrumentation.Prefetcher;

/**
 * Implementing Opcodes lets JVM constants such as ACC_NATIVE, ASTORE and INVOKESTATIC be used
 * unqualified.
 */
public class PrefetchInstrumenatator implements Opcodes {

    /**
     * Verdicts of the listener checks, keyed by internal slash-separated name; classes and
     * interfaces share this map, and true means the type reaches java/util/EventListener through
     * its interfaces or superclasses.
     */
    private static HashMap<String, Boolean> listenerCheckedClass = new HashMap<String, Boolean>();
    /**
     * Verdicts of the paint check per class; every true entry also gets a paintHashedType entry
     * telling which root was reached.
     */
    private static HashMap<String, Boolean> paintCheckedClass = new HashMap<String, Boolean>();
    /**
     * Verdicts of the native check: true when the class or one of its superclasses declares a
     * native method.
     */
    private static HashMap<String, Boolean> nativeCheckedClass = new HashMap<String, Boolean>();


    /**
     * Candidate method names per listener type; the value stored is the visitor's list object
     * itself, not a copy.
     */
    private static HashMap<String, ArrayList<String>> listenerHashedMethods = new HashMap<String, ArrayList<String>>();
    /**
     * Holds "Component" or "JComponent" for classes whose paint check succeeded; nothing is
     * written for false results.
     */
    private static HashMap<String, String> paintHashedType = new HashMap<String, String>();
    /**
     * Native method names per class, including those inherited from superclasses.
     */
    private static HashMap<String, ArrayList<String>> nativeHashedMethods = new HashMap<String, ArrayList<String>>();

    /**
     * Side results of visitPaintClass, read by instrumentClass right after it; a Swing class sets
     * only isJComponent because the superclass walk stops at JComponent before it would reach
     * Component.
     */
    private boolean isComponent = false;
    private boolean isJComponent = false;
    /**
     * Native method names gathered by the latest visitIONativeClass call, which replaces the list
     * and lets the recursion fill it.
     */
    private ArrayList<String> nativeMethodsList = new ArrayList<String>();

    /**
     * Set once the first dispatch method gets episode hooks, so each instance adds them to at most
     * one method.
     */
    private boolean instrumentedEventAndDisplay = false;

    /**
     * Turned on by debugOn; gates the console traces in the listener visitors.
     */
    private boolean debug = false;
    /**
     * Set through setDebug; only makes instrumentClass print the name of a class whose rewrite
     * failed.
     */
    private boolean onlyClassDebug = false;

    /**
     * Filled by countParams with one type descriptor per parameter; there are 100 slots, so a
     * descriptor with more parameters makes countParams throw ArrayIndexOutOfBoundsException.
     */
    private String paramsArray[] = new String[100];


    /**
     * Entry point of the listener check; myPotentialMethods is filled in place and returned inside
     * the Bulb together with the verdict.
     */
    public synchronized Bulb visitClassListener(String className, ArrayList<String> myPotentialMethods){
        return visitClassListenerReflex(className,myPotentialMethods);
    }
    /**
     * Checks the directly implemented interfaces, then the superclass recursively up to
     * java/lang/Object, uniting the names found in listener interfaces. Example, if both types can
     * be read: a class implementing ActionListener and Runnable reaches EventListener only through
     * ActionListener, so actionPerformed becomes a candidate and run does not.
     */
    private synchronized Bulb visitClassListenerReflex(String className, ArrayList<String> myPotentialMethods){

        // Dotted names are turned into internal form so that map keys and the string comparisons
        // below match.
        className = className.replace('.', '/');
        // Object tops every superclass chain and ends the recursion with no listener found.
        if(className.equals("java/lang/Object")){
            return new Bulb(false,myPotentialMethods);
        }
        Boolean evListen = listenerCheckedClass.get(className);
        // A cached true verdict merges the cached names into the caller's list without duplicates;
        // a cached false verdict adds nothing.
        if(listenerCheckedClass.get(className)!=null){
            if(evListen){
                ArrayList<String> hashedList = listenerHashedMethods.get(className);
                if(hashedList!=null){
                    for(int i=0; i<hashedList.size();i++){
                        if(myPotentialMethods.indexOf(hashedList.get(i))==-1){
                            myPotentialMethods.add(hashedList.get(i));
                        }
                    }
                }
                return new Bulb(true,myPotentialMethods);
            }else{
                return new Bulb(false,myPotentialMethods);
            }
        }

        try{
            boolean passThrough = false;
            boolean itIsEventListener = false;
            ClassNode cn = new ClassNode();
            // A type whose bytes cannot be found is cached as a non-listener, so it is not looked
            // up again.
            if(Prefetcher.getResourceAsStream(className)==null){
                listenerCheckedClass.put(className, false);
                return new Bulb(false,myPotentialMethods);
            }
            ClassReader cr = new ClassReader(Prefetcher.getResourceAsStream(className));

            cr.accept(cn, 0);
            // When the name is itself an interface, the interface visitor decides and the
            // superclass walk below is skipped.
            if((cn.access & ACC_INTERFACE)>0){
                Bulb b = visitInterfaceListenerReflex(cn.name, myPotentialMethods);
                for(int i=0; i<b.potentialMethods.size();i++){
                    if(myPotentialMethods.indexOf(b.potentialMethods.get(i))==-1){
                        myPotentialMethods.add(b.potentialMethods.get(i));
                    }
                }
                if(b.listenerFound){
                    itIsEventListener = true;
                }
                passThrough = true;
            }else{

                // Each interface is visited with a fresh list of its own, so names from interfaces
                // that never reach EventListener are dropped by the merge loop below.
                Bulb[] b = new Bulb[cn.interfaces.size()];

                for(int cnt = 0; cnt< cn.interfaces.size(); cnt++){
                    if(debug)
                        System.out.println("Interface"+cnt+" "+cn.interfaces.get(cnt));

                        b[cnt] = visitInterfaceListenerReflex(cn.interfaces.get(cnt), new ArrayList<String>());
                    if(b[cnt].listenerFound){
                        itIsEventListener = true;
                    }
                }
                for(int cnt = 0; cnt< cn.interfaces.size(); cnt++){
                    if(b[cnt].listenerFound){
                        for(int i=0; i<b[cnt].potentialMethods.size();i++){
                            if(myPotentialMethods.indexOf(b[cnt].potentialMethods.get(i))==-1){
                                myPotentialMethods.add(b[cnt].potentialMethods.get(i));
                            }
                        }
                        itIsEventListener = true;
                    }
                }

            }
            // Cached before the superclass names are merged; because the same list object is
            // stored, the entry still ends up with them.
            listenerHashedMethods.put(className, myPotentialMethods);
            if(passThrough){
                if(itIsEventListener){
                    return new Bulb(true, myPotentialMethods);
                }else{
                    return new Bulb(false, myPotentialMethods);
                }
            }
            // The superclass is checked with a fresh list, and its names are kept only when it is
            // a listener itself.
            Bulb results = visitClassListenerReflex(cn.superName, new ArrayList<String>());
            if(results.listenerFound){
                for(int i=0; i<results.potentialMethods.size();i++){
                    if(myPotentialMethods.indexOf(results.potentialMethods.get(i))==-1){
                        myPotentialMethods.add(results.potentialMethods.get(i));
                    }
                }
            }

            // Verdicts are cached only here and for missing bytes; the exception path below leaves
            // no entry, so a type that failed is read again next time.
            if(itIsEventListener||results.listenerFound){
                listenerCheckedClass.put(className, true);
                return new Bulb(true,myPotentialMethods);
            }else{
                listenerCheckedClass.put(className, false);
                return new Bulb(false,myPotentialMethods);
            }
        }catch (Exception ex){
            // Any failure while reading or parsing gives a negative verdict that keeps whatever
            // names were gathered so far.
            return new Bulb(false,myPotentialMethods);
        }
    }

    //This checks if the readed string corresponds to an Event Listener
    private synchronized Bulb visitInterfaceListenerReflex(String currentInterface, ArrayList<String> myPotentialMethods){
        // An interface counts as a listener when one of its superinterfaces does, ending at
        // java/util/EventListener; then all of its own methods become candidates along with those
        // of its listener superinterfaces. Example: an interface extending EventListener directly
        // adds its own method names, while EventListener itself adds none.
        currentInterface = currentInterface.replace('.', '/');

        // EventListener ends the recursion as a listener, with no names of its own and no cache
        // entry.
        if(currentInterface.equals("java/util/EventListener")){
            return new Bulb(true, myPotentialMethods);
        }

        // Same cache as the class visitor, so a type already checked there is not read again.
        Boolean evListen = listenerCheckedClass.get(currentInterface);

        if(listenerCheckedClass.get(currentInterface)!=null){
            if(evListen){
                ArrayList<String> hashedList = listenerHashedMethods.get(currentInterface);
                if(hashedList!=null){
                    for(int i=0; i<hashedList.size();i++){
                        if(myPotentialMethods.indexOf(hashedList.get(i))==-1){
                            myPotentialMethods.add(hashedList.get(i));
                        }
                    }
                }
                return new Bulb(true,myPotentialMethods);
            }else{
                return new Bulb(false,myPotentialMethods);
            }
        }

        try{

            ClassNode cn = new ClassNode();
            // Unreadable interfaces are cached as non-listeners.
            if(Prefetcher.getResourceAsStream(currentInterface)==null){
                listenerCheckedClass.put(currentInterface, false);
                return new Bulb(false,myPotentialMethods);
            }
            ClassReader cr = new ClassReader(Prefetcher.getResourceAsStream(currentInterface));
            cr.accept(cn, 0);
            boolean wasEventListener = false;

            Bulb[] b = new Bulb[cn.interfaces.size()];

            for(int cnt = 0; cnt< cn.interfaces.size(); cnt++){
                if(debug)
                    System.out.println("Found interface: "+cn.interfaces.get(cnt));
                b[cnt] = visitInterfaceListenerReflex(cn.interfaces.get(cnt), new ArrayList<String>());
                if(b[cnt].listenerFound){
                    wasEventListener = true;
                }
            }
            // Every method node of the interface is taken whatever its access flags; only names
            // are kept, so overloads collapse into one entry.
            if(wasEventListener){
                // check all methods- if they are potential!
                Iterator<MethodNode> methodList = cn.methods.iterator();
                while (methodList.hasNext()) {
                    MethodNode mn = methodList.next();
                    if(debug)
                        System.out.println("Found method in interface as potential:"+mn.name);
                    if(myPotentialMethods.indexOf(mn.name)==-1){
                        myPotentialMethods.add(mn.name);
                    }
                }
            }
            // Candidates inherited from listener superinterfaces are added after the interface's
            // own methods.
            for(int cnt = 0; cnt< cn.interfaces.size(); cnt++){
                if(b[cnt].listenerFound){
                    for(int i=0; i<b[cnt].potentialMethods.size();i++){
                        if(myPotentialMethods.indexOf(b[cnt].potentialMethods.get(i))==-1){
                            myPotentialMethods.add(b[cnt].potentialMethods.get(i));
                        }
                    }
                }
            }
            // Names are cached for both verdicts, though a cache hit reads them back only for true
            // verdicts.
            listenerHashedMethods.put(currentInterface, myPotentialMethods);
            if(debug)
                System.out.println("Parsed interface: "+currentInterface);

            if (wasEventListener){
                listenerCheckedClass.put(currentInterface, true);
                return new Bulb(true, myPotentialMethods);
            }else{
                listenerCheckedClass.put(currentInterface, false);
                return new Bulb(false, myPotentialMethods);
            }
        }catch (Exception ex){
            // Reading or parsing failures give a negative verdict that is not cached.
            return new Bulb(false,myPotentialMethods);
        }

    }




    /**
     * Tells whether the class is, or descends from, java/awt/Component or javax/swing/JComponent,
     * leaving in isComponent or isJComponent the root the walk hit first. Example: a class
     * extending JPanel walks to JComponent and sets isJComponent; a class extending Canvas walks
     * to Component and sets isComponent.
     */
    public synchronized boolean visitPaintClass(String className){
        // Both flags are cleared here because the recursion only ever sets them.
        isComponent = false;
        isJComponent = false;
        return visitPaintClassReflex(className);
    }
    private synchronized boolean visitPaintClassReflex(String className){
        className = className.replace('.', '/');

        try{
            if(className.equals("java/lang/Object")){
                return false;
            }
            if(className.equals("java/awt/Component")){
                isComponent = true;
                return true;
            }
            if(className.equals("javax/swing/JComponent")){
                isJComponent = true;
                return true;
            }
            // For a class cached as a subclass, the stored type restores the flag so the caller
            // sees the same root as on the first visit.
            if(paintCheckedClass.get(className)!=null){
                if(paintHashedType.get(className).equals("Component")){
                    isComponent = true;
                }else{
                    isJComponent = true;
                }
                return paintCheckedClass.get(className);
            }


            ClassNode cn = new ClassNode();
            // Unlike the listener check, missing bytes are not cached here, so the lookup repeats
            // on every visit.
            if(Prefetcher.getResourceAsStream(className)==null){
                return false;
            }
            ClassReader cr = new ClassReader(Prefetcher.getResourceAsStream(className));
            cr.accept(cn, 0);
            // The flag set by the deepest call is still set as the walk unwinds, and it decides
            // the type recorded for every class on the path.
            Boolean result = visitPaintClassReflex(cn.superName);
            if(result){
                if(isComponent){
                    paintHashedType.put(className,"Component");
                }else{
                    paintHashedType.put(className,"JComponent");
                }
            }
            // Failures caught below are not cached.
            paintCheckedClass.put(className, result);
            return result;
        }catch (Exception ex){
            return false;
        }
    }


    /**
     * Fills nativeMethodsList with the names of native methods declared in the class and its
     * superclasses and returns whether there are any. Names under the listed package prefixes are
     * refused at once; the prefixes are compared before dots are replaced, so they only match
     * names already in slash form.
     */
    public synchronized boolean visitIONativeClass(String className){
        nativeMethodsList = new ArrayList<String>();
        if(className.startsWith("sun/misc/")||className.startsWith("sun/font/")||
                className.startsWith("java/lang/")||className.startsWith("java/util/zip")|| className.startsWith("sun/security") ||
                className.startsWith("java/security")||className.startsWith("org/eclipse/core/internal")){
            return false;
        }else
            return visitIONativeReflex(className);
    }
    /**
     * Walks up the superclass chain, adding names to nativeMethodsList without duplicates.
     */
    private synchronized boolean visitIONativeReflex(String className){
        className = className.replace('.', '/');

        try{

            if(className.equals("java/lang/Object")){
                return false;
            }

            // A cached class contributes the names stored for it and its ancestors without its
            // bytes being read again.
            if(nativeCheckedClass.get(className)!=null){
                ArrayList<String> methods = nativeHashedMethods.get(className);
                if(methods!=null){
                    for(int i=0;i<methods.size(); i++){
                        if(nativeMethodsList.indexOf(methods.get(i))==-1){
                            nativeMethodsList.add(methods.get(i));
                        }
                    }
                }
                return nativeCheckedClass.get(className);
            }


            ClassNode cn = new ClassNode();
            // Missing bytes give a negative verdict that is not cached.
            if(Prefetcher.getResourceAsStream(className)==null){
                return false;
            }
            ClassReader cr = new ClassReader(Prefetcher.getResourceAsStream(className));
            cr.accept(cn, 0);

            // The superclass comes first, so its cache entry holds its own names and those of its
            // ancestors, never those of the subclass that reached it.
            boolean results = visitIONativeReflex(cn.superName);

            // Only names are kept, so later any call whose name equals a native method's name
            // matches, whatever its descriptor.
            Iterator<MethodNode> methodList = cn.methods.iterator();
            while (methodList.hasNext()) {
                MethodNode mn = methodList.next();
                if((mn.access & ACC_NATIVE)>0){
                    if(nativeMethodsList.indexOf(mn.name)==-1){
                        nativeMethodsList.add(mn.name);
                    }
                }
            }

            // A copy is cached, so later additions to the current list do not reach the entry.
            nativeHashedMethods.put(className, new ArrayList<String>(nativeMethodsList));
            // The list already holds the superclass names at this point, so a class without native
            // methods of its own is still true when an ancestor has some.
            if(nativeMethodsList.size()>0||results){
                nativeCheckedClass.put(className,true);
                return true;
            }else{
                nativeCheckedClass.put(className,false);
                return false;
            }
        }catch (Exception ex){
            return false;
        }
    }



    /**
     * Turns the listener visitor traces on only while the given call has the named method; any
     * other call turns them off.
     */
    public void debugOn(MethodInsnNode min, String methodName){
        if(min.name.equals(methodName)){
            debug = true;
        }else{
            debug = false;
        }
    }
    public void setDebug(boolean state){
        onlyClassDebug = state;
    }


    /**
     * Splits the parameter part of a method descriptor into paramsArray and returns the count;
     * arrays keep their '[' prefixes and object types lose their trailing ';'. Example:
     * "(I[[Ljava/lang/String;J)V" gives "I", "[[Ljava/lang/String" and "J" and returns 3.
     */
    public int countParams(String mdesc){
        int isArray = 0;
        // Every slot is reset to an empty string because entries are built with +=.
        for(int cnt=0; cnt<paramsArray.length;cnt++){
            paramsArray[cnt] = "";
        }
        int paramsNum = 0;
        // The return type after the last ')' is ignored.
        String params = mdesc.substring(1, mdesc.lastIndexOf(")"));
        while (params.length() > 0) {
            // isArray counts the '[' characters read so far; they are written as a prefix of the
            // next element type and then reset.
            switch (params.charAt(0)) {
                case 'L':
                    if(isArray>0){
                        for(int cnt=0;cnt<isArray;cnt++){
                            paramsArray[paramsNum] += "[";
                        }
                    }

                    String currentType = params.substring(1, params.indexOf(";"));
                    paramsArray[paramsNum++] += "L"+currentType;
                    params = params.substring(params.indexOf(";") + 1);
                    isArray = 0;
                    break;
                case 'I':
                case 'J':
                case 'F':
                case 'D':
                case 'Z':
                case 'S':
                case 'B':
                case 'C':
                    if(isArray>0){
                        for(int cnt=0;cnt<isArray;cnt++){
                            paramsArray[paramsNum] += "[";
                        }
                    }
                    paramsArray[paramsNum++] += params.substring(0, 1);
                    params = params.substring(1);
                    isArray = 0;
                    break;
                case '[':
                    isArray++;
                    params = params.substring(1);
                    break;

            }
        }
        return paramsNum;
    }

    /**
     * Names of the calls instrumented in the current class; cleared at the start of each
     * instrumentClass.
     */
    LinkedList<String> instrumentMethods = new LinkedList<>();
    /**
     * Current class, method and call, set by instrumentClass before addInstrumentationIntoMethod
     * reads them.
     */
    ClassNode cn;
    MethodNode mn;
    MethodInsnNode min;


    // Saves the call's arguments and receiver into new locals, reloads them and wraps the call with PrintTime start/stop
    public synchronized int addInstrumentationIntoMethod(int cnt, String instrumentationType) {
        // cnt is the index of min in mn.instructions; each insertion goes before index
        // cnt+currentIndex, where currentIndex counts the instructions already inserted, so every
        // new instruction lands directly before the call, in order.
        int num = countParams(min.desc);
        int currentIndex = -1;

        // instrumentClass writes with a ClassWriter that does not recompute sizes; the extra room
        // covers the DUP and the five arguments of PrintTime.start pushed on top of the call's own
        // operands.
        mn.maxStack += 10;

        // isAReference counts the '[' characters of the current parameter; while it is nonzero,
        // the same parameter is visited again with the next character and no new local pair is
        // taken.
        int isAReference = 0;
        // Arguments are popped from the last to the first because the last one is on top of the
        // operand stack. Each takes two locals, so that a long or double fits; the last parameter
        // therefore gets the lowest new locals, and the receiver, stored after them, the highest.
        for(int counter = num-1; counter>=0;counter--){
            if(isAReference==0){
                currentIndex ++;
                mn.maxLocals += 2;
            }
            // An array parameter of any element type is stored with ASTORE, since its value is a
            // reference.
            switch (paramsArray[counter].charAt(isAReference)){
                case 'L':
                    isAReference = 0;
                    mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                    break;
                case '[':
                    isAReference++;
                    // Cancels the loop's decrement so the same parameter is read again at its next
                    // character.
                    counter++;
                    break;
                case 'I':
                case 'S':
                case 'Z':
                case 'C':
                case 'B':
                    if(isAReference>=1){
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                    }else{
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ISTORE, mn.maxLocals-2));
                    }
                    isAReference = 0;
                    break;
                case 'J':
                    if(isAReference>=1){
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                    }else{
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(LSTORE, mn.maxLocals-2));
                    }
                    isAReference = 0;
                    break;
                case 'F':
                    if(isAReference>=1){
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                    }else{
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(FSTORE, mn.maxLocals-2));
                    }
                    isAReference = 0;
                    break;
                case 'D':
                    if(isAReference>=1){
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                    }else{
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(DSTORE, mn.maxLocals-2));
                    }
                    isAReference = 0;
                    break;
            }
        }


        // DUP plus ASTORE leaves the receiver on the stack for the real call and saves a copy in
        // the new local maxLocals-1.
        currentIndex++;
        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new InsnNode(DUP));
        mn.maxLocals++;
        currentIndex++;
        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-1));

        isAReference = 0;

        // Arguments are reloaded from the first to the last, which rebuilds the stack exactly as
        // the call expects. Parameter "counter" was stored in local maxLocals-3-2*counter. For
        // example, with 2 parameters and the receiver in local 9, parameter 0 is in local 7 and
        // parameter 1 is in local 5.
        for(int counter = 0; counter<num;counter++){
            if(isAReference==0)
                currentIndex ++;
            switch (paramsArray[counter].charAt(isAReference)){
                case 'L':
                    isAReference = 0;
                    mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD, mn.maxLocals-3-2*counter));
                    break;
                case '[':
                    isAReference++;
                    // Cancels the loop's increment so the same parameter is read again at its next
                    // character.
                    counter--;
                    break;

                case 'I':
                case 'S':
                case 'Z':
                case 'C':
                case 'B':
                    if(isAReference>=1){
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD, mn.maxLocals-3-2*counter));
                    }else{
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ILOAD, mn.maxLocals-3-2*counter));
                    }
                    isAReference = 0;
                    break;
                case 'J':
                    if(isAReference>=1){
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD, mn.maxLocals-3-2*counter));
                    }else{
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(LLOAD, mn.maxLocals-3-2*counter));
                    }
                    isAReference = 0;
                    break;
                case 'F':
                    if(isAReference>=1){
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD, mn.maxLocals-3-2*counter));
                    }else{
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(FLOAD, mn.maxLocals-3-2*counter));
                    }
                    isAReference = 0;
                    break;
                case 'D':
                    if(isAReference>=1){
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD, mn.maxLocals-3-2*counter));
                    }else{
                        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(DLOAD, mn.maxLocals-3-2*counter));
                    }
                    isAReference = 0;
                    break;
            }
        }
        // PrintTime.start receives the receiver, the names of the class and method that contain
        // the call, the called name and the category, five values matching its Object descriptor.
        currentIndex++;
        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD, mn.maxLocals-1));
        currentIndex++;
        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new LdcInsnNode(cn.name));
        currentIndex++;
        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new LdcInsnNode(mn.name));
        currentIndex++;
        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new LdcInsnNode(min.name));
        currentIndex++;
        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new LdcInsnNode(instrumentationType));
        currentIndex++;
        mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/PrintTime", "start", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"));


        // The stop sequence passes the same five values and goes after the call: its first insert
        // lands before the instruction following the call, and each later insert before the
        // instruction the previous one pushed a step right.
        if(mn.instructions.size()>cnt+1){

            currentIndex++;
            mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new VarInsnNode(ALOAD, mn.maxLocals-1));
            currentIndex++;
            mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new LdcInsnNode(cn.name));
            currentIndex++;
            mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new LdcInsnNode(mn.name));
            currentIndex++;
            mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new LdcInsnNode(min.name));
            currentIndex++;
            mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new LdcInsnNode(instrumentationType));
            currentIndex++;
            mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex + 1), new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/PrintTime", "stop", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"));
        }
        // Inserted are num stores, DUP, ASTORE, num loads and six instructions each for start and
        // stop, 2*num+14 in all; adding that moves cnt onto the PrintTime.stop call, so the
        // caller's loop resumes after it. Example: one parameter gives 16.
        cnt+=2*num+14;
        instrumentMethods.add(min.name);

        return cnt;
    }


    /**
     * Returns the rewritten class, the same array when nothing matched, or null when reading or
     * rewriting throws; each exclude flag switches off one category of calls.
     */
    public synchronized byte[] instrumentClass(byte[] classBytes, boolean excludeListener, boolean excludePaint, boolean excludeNative) {
        instrumentMethods.clear();
        Bulb b = null;
        boolean somethingIsChanged = false;
        cn = new ClassNode();
        try{
            ClassReader cr = new ClassReader(classBytes);
            cr.accept(cn, 0);
            Iterator<MethodNode> methodList = cn.methods.iterator();
            while (methodList.hasNext()) {
                mn = methodList.next();
                // The size is read on every pass because inserted code lengthens the list, and the
                // helper's return value moves cnt past what it inserted.
                for(int cnt=0; cnt<mn.instructions.size(); cnt++){
                    AbstractInsnNode currentInstr = mn.instructions.get(cnt);
                    if(currentInstr instanceof MethodInsnNode){
                        min = (MethodInsnNode)currentInstr;

                        // Only these call kinds are considered; each has a receiver beneath its
                        // arguments, which addInstrumentationIntoMethod duplicates.
                        if(min.getOpcode()==INVOKEVIRTUAL || min.getOpcode()==INVOKEINTERFACE) {
                            String realClassName = "";
                            // An array owner is reduced to its element class:
                            // "[[Ljava/lang/String;" loses the brackets, the L and the ';' to give
                            // "java/lang/String", while a primitive array such as "[I" leaves the
                            // name empty, so all three checks below are skipped.
                            if(min.owner.startsWith("[")){
                                int pos = 0;
                                while(min.owner.charAt(pos)=='['){
                                    pos++;
                                }
                                if(min.owner.charAt(pos)=='L'){
                                    realClassName = min.owner.substring(pos+1, min.owner.length()-1);
                                }
                            }else{
                                realClassName = min.owner;
                            }
                            // The episode hooks sit inside the call loop, so a dispatch method
                            // gets them only when it holds at least one virtual or interface call,
                            // and only the first such method this instance sees.
                            if((cn.name.equals("java/awt/EventQueue") || cn.name.equals("org/eclipse/swt/widgets/Display")) && (mn.name.equals("readAndDispatch") || mn.name.equals("dispatchEvent")) && (!instrumentedEventAndDisplay)){
                                instrumentedEventAndDisplay = true;
                                somethingIsChanged = true;
                                mn.instructions.insertBefore(mn.instructions.getFirst(), new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/Profiler", "episodeStart", "()V"));
                                for(int ii=0; ii<mn.instructions.size(); ii++){
                                    AbstractInsnNode curInstr = mn.instructions.get(ii);
                                    // The range from IRETURN to RETURN covers the six return
                                    // opcodes; a method left by a thrown exception gets no
                                    // episodeEnd.
                                    if(curInstr.getOpcode()>=IRETURN && curInstr.getOpcode()<=RETURN){
                                        mn.instructions.insertBefore(mn.instructions.get(ii), new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/Profiler", "episodeEnd", "()V"));
                                        // Skips the return that the insertion just moved one step
                                        // right, so it is not matched twice.
                                        ii++;
                                    }
                                }
                            }

                            // Component subclasses have paint and update instrumented, JComponent
                            // subclasses paintComponent as well; the flags come from the
                            // visitPaintClass call in this condition.
                            if (!excludePaint && !realClassName.equals("") && visitPaintClass(realClassName)) {
                                if ((isJComponent && (min.name.equals("paint") || min.name.equals("update") || min.name.equals("paintComponent"))) || (isComponent && (min.name.equals("paint") || min.name.equals("update")))) {
                                    if (isJComponent) {
                                        cnt = addInstrumentationIntoMethod(cnt, "jcomponent");
                                    } else {
                                        cnt = addInstrumentationIntoMethod(cnt, "component");
                                    }
                                    somethingIsChanged = true;
                                }
                            }

                            if (!excludeNative && !realClassName.equals("")) {
                                // Called for its effect on nativeMethodsList; the name test below
                                // decides, so the returned verdict is not needed.
                                this.visitIONativeClass(realClassName);
                                if (nativeMethodsList.contains(min.name)) {
                                    somethingIsChanged = true;
                                    cnt = addInstrumentationIntoMethod(cnt, "nativeIO");
                                }
                            }

                            // A fresh list collects the candidate names of the owner's listener
                            // interfaces; the call is instrumented when its name is among them.
                            if (!excludeListener && !realClassName.equals("") && (b = visitClassListener(realClassName, new ArrayList<String>())).listenerFound){
                                boolean found = false;
                                for(int counter = 0; counter<b.potentialMethods.size() && !found; counter++){
                                    if(b.potentialMethods.get(counter).equals(min.name)){
                                        found = true;
                                    }
                                }
                                if(found){
                                    somethingIsChanged = true;
                                    cnt = addInstrumentationIntoMethod(cnt, "listener");
                                }
                            }
                        }
                    }
                }
            }
            // A ClassWriter with flag 0 computes neither maximum sizes nor stack map frames, so
            // the values adjusted in addInstrumentationIntoMethod are the ones written.
            if(somethingIsChanged){
                final ClassWriter cw = new ClassWriter(0);
                cn.accept(cw);
                return cw.toByteArray();
            }else{
                return classBytes;
            }
        }catch (Exception e){
            // On any failure the method falls through to return null; with onlyClassDebug set, the
            // failing class name is printed first.
            if(onlyClassDebug){
                System.out.println("ERROR IN: "+cn.name);
            }
        }
        return null;
    }
}
