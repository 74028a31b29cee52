/*
 * Rewrites every .jar found under a source folder so that qualifying calls are bracketed by static
 * calls to usi/instrumentation/PrintTime start and stop. For each archive the traversal unpacks it
 * into a temporary folder and mirrors that folder tree into a destination folder. It then rewrites
 * each .class file, copies every other file, packs the destination folder back over the original
 * .jar and empties both working folders. A call site is rewritten only when it is an invokevirtual
 * or invokeinterface whose owner reaches java/util/EventListener, through its superclasses and
 * their interfaces, and whose method name is declared by one of the interfaces on that path. Those
 * checks read loose .class files under a fixed class folder and share state through instance
 * fields: instrumentClass resets isEventListener and potentialMethodList before each check,
 * visitInterface fills them, and countParams fills paramsArray just before the parameter stores
 * and loads are emitted.
 */
package usi.instrumentation.ASMtransformation;

import de.enough.polish.util.JarUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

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

//**
// This code enables the instrumentation of the classes in .jar format
//**

public class InstrumentJAR implements Opcodes {

    //*** Change with your local path using the windows format ***/        
    private static final String javaClassPath = "C:\\CLASSES";
    /**
     * Root folder searched recursively for .jar files; each archive that unpacks successfully is
     * overwritten in place with its instrumented version.
     */
    private static final String sourceClasspath = "C:\\SOURCE\\NetBeans";
    /**
     * Staging folder whose contents are packed into the rewritten archive; it is deleted and
     * recreated after every archive, so it must not hold anything else.
     */
    private static final String destinationClasspath = "C:\\DESTINATION";           
    /**
     * Folder each archive is unpacked into; its path is also the prefix stripped from file paths
     * when working out where they go under the destination folder.
     */
    private static final String tempPath = "C:\\tempDest";     
    //*************************************************/
    
    private String classToExplore;                    
    /**
     * Names of methods declared by interfaces that lead to java/util/EventListener, gathered by
     * visitInterface for the call site being checked; duplicates can occur and only affect the
     * membership test.
     */
    private ArrayList<String> potentialMethodList = new ArrayList<String>();
    /**
     * Set only when the interface walk reaches java/util/EventListener itself; visitClasss and
     * visitInterface never clear it, so it carries over until instrumentClass resets it before the
     * next call site.
     */
    private boolean isEventListener = false;
    /**
     * Also switched on or off by debugOn according to a called method's name.
     */
    private boolean debug = false; //if set to true this enable some debugging output of the program
    /**
     * Entry i holds parameter i of the last descriptor given to countParams, written as one '['
     * per array dimension followed by a primitive letter or 'L' plus the internal class name
     * without ';'; at most 100 parameters fit.
     */
    private String [] paramsArray = new String [100]; //this variale is used to save the argument types

    /**
     * Walks the folder depth-first, deleting files and emptied subfolders and finally the given
     * folder itself, joining paths with a Windows backslash. Any exception is printed and stops
     * the deletion, including the one raised when the folder does not exist and list() returns
     * null.
     */
    public void deleteRecusively(String dirname){        
        try{
        //This method recursively deletes all the subdirectories of a given 
        //path including the root directory

        File clearDir = new File(dirname);
        String [] farr = clearDir.list();    
        for( int i=0; i<farr.length; i++ ) {
           File tmp = new File( clearDir.getPath()+"\\"+farr[i]);
           // A subfolder is emptied and removed by the recursive call first, because File.delete
           // cannot remove a folder that still has entries; the delete just below then finds
           // nothing left.
           if(tmp.isDirectory()){             
               deleteRecusively(clearDir.getPath()+"\\"+farr[i]);
           }

            if(debug)System.out.println("***Deleting: " +tmp.getAbsolutePath());
            tmp.delete();
        }
        // The root is removed too, so callers that reuse this path must recreate it, as
        // traverseAndInstrument does.
        clearDir.delete();

        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Copies one file to the same relative place under startPath, where the relative part is
     * whatever follows skipPath and one separator in the file's absolute path. For skipPath
     * C:\tempDest, file C:\tempDest\META-INF\MANIFEST.MF and startPath C:\DESTINATION the copy
     * goes to C:\DESTINATION\META-INF\MANIFEST.MF. The target folder must already exist; failures
     * are printed and the method returns normally.
     */
    public void copyFile(String skipPath, File in, String startPath){
        File out = null;
        // Buffer of one mebibyte; read returns how many bytes it actually filled, and only that
        // many are written each round.
        int bufSize = 1024*1024;

        try{                
                String dest = startPath+"\\"+in.getAbsolutePath().substring(skipPath.length()+1);                                
                out = new File(dest);
                // Both streams are closed by try-with-resources even when a read or write fails;
                // the outer catch then reports the failure.
                try(FileInputStream fis = new FileInputStream(in);
                        FileOutputStream fos = new FileOutputStream(out)){

                if(debug)System.out.println("Copying from : "+in.getAbsolutePath()+" to "+out.getAbsolutePath());                

                byte[] buf = new byte[bufSize];
                int i = 0;
                while ((i = fis.read(buf)) != -1) {
                 fos.write(buf, 0, i);
                }
                }

        }catch(Exception ex){
            // out is still null if the failure came before the target File was built, so the
            // message then names startPath instead.
            System.out.println("Could not copy file "+in.getAbsolutePath()+ " to "+(out != null ? out.getAbsolutePath() : startPath));
            ex.printStackTrace();}       

    }

    /**
     * Creates under the destination folder an empty copy of every subfolder below source, so
     * copyFile can write into them. The index only marks the top call: the root is skipped while
     * it is 0, and every child call gets an index of at least 1, so all deeper folders are
     * created. Plain files are ignored.
     */
    private void copyDirectoryInfrastucture(File source, String start, int index){
        if(source.isDirectory()){
            if(index >0){
                new File(destinationClasspath+"\\"+source.getAbsolutePath().substring(start.length()+1)).mkdirs();
            }
            for(File currentFile : source.listFiles()){
                copyDirectoryInfrastucture(currentFile, start, ++index);
            }
        } else{
        return;
        }
    }

    /**
     * Sends each .class file under the unpacked folder to instrumentClass and copies every other
     * file unchanged, both to the same relative path under the destination folder, with tempPath
     * as the prefix to strip.
     */
    private void traverseAndInstrumentUnjaredArchive(File file){
        
        if(file.isDirectory()) {
            for(File currentFile : file.listFiles()){
                traverseAndInstrumentUnjaredArchive(currentFile);
            }                        
        } else{
            
            if(file.getName().endsWith(".class")){
               instrumentClass(file.getAbsolutePath(), tempPath);                
            } else{
                copyFile(tempPath, file, destinationClasspath);
            }                
        }
    }

    /**
     * Reports failure as false instead of throwing, so the caller can skip repacking and leave the
     * original archive as it was.
     */
    public boolean unJAR(String source, String destinationDir){        
        try{
            JarUtil.unjar(new File(source), new File(destinationDir));            
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }        
    }

    /**
     * Packs the contents of the source folder into the file named by destinationDir; errors are
     * only printed, so the caller cannot tell whether the archive was written.
     */
    public void JAR(String source, String destinationDir){        
        try{
            JarUtil.jar(new File(source),new File(destinationDir), false);            
        }catch(Exception ex){
            ex.printStackTrace();
        }        
    }

    private void traverseAndInstrument(File file) {
    //This method traverses the folder (with its subfolders)
    //in search of files with extension Jar        

        if(file.isDirectory()) {
                for(File currentFile : file.listFiles()){
                    traverseAndInstrument(currentFile);
                }                        
        } else {                
            // Each archive is handled start to finish before the next one: unpack, mirror folders,
            // instrument or copy, repack, then clear both working folders so nothing from it is
            // packed into the next archive.
            if(file.getName().endsWith(".jar")){
                if(debug)System.out.println("Unjargin from "+file.getAbsolutePath() + " to "+ tempPath);
                boolean unjared = unJAR(file.getAbsolutePath(), tempPath);
                if(debug)System.out.println("copy DirInfrastructure from "+tempPath+" to " + destinationClasspath);
                copyDirectoryInfrastucture(new File(tempPath), tempPath, 0);
                if(debug)System.out.println("Traversing "+ tempPath);
                traverseAndInstrumentUnjaredArchive( new File(tempPath));
                if(debug)System.out.println("JARing back from "+destinationClasspath+" to "+file.getAbsolutePath());
                // The result overwrites the .jar that was read, so the source tree ends up holding
                // instrumented archives; one that could not be unpacked is left as it is.
                if(unjared) JAR(destinationClasspath, file.getAbsolutePath());
                if(debug)System.out.println("Deleteing "+ destinationClasspath);
                // Deleting removes the working folders themselves, which is why the two mkdir
                // calls below recreate them empty.
                deleteRecusively(destinationClasspath);
                deleteRecusively(tempPath);
                new File(destinationClasspath).mkdir();
                new File(tempPath).mkdir();
            }
        }                        
    }
 
    /**
     * Loads an interface from the class folder and returns true if it is java/util/EventListener
     * or extends it through any chain of superinterfaces. Whenever a superinterface leads there,
     * every method name declared by the current interface is appended to potentialMethodList, so
     * each interface on the path contributes its names; EventListener itself is never loaded and
     * adds none. A missing or unreadable class file prints the path and counts as false.
     */
    public boolean visitInterface(String currentInterface){
    //This method is invoked recursively to start the search for
    //interfaces that implement EventListener (if any)            

        String windowsLikeInterfacePathAndName = currentInterface;
        try{

        if(currentInterface.equals("java/util/EventListener")) {
          isEventListener = true;
          return true;
        } else{

        ClassNode cn = new ClassNode();          
        // An internal name becomes a Windows path under javaClassPath, so
        // java/awt/event/ActionListener becomes C:\CLASSES\java\awt\event\ActionListener.class.
        windowsLikeInterfacePathAndName = javaClassPath + "\\" + windowsLikeInterfacePathAndName.replace("/", "\\")+".class";
        InputStream in;
        in = new FileInputStream(windowsLikeInterfacePathAndName);
        ClassReader cr = new ClassReader(in);
        cr.accept(cn, 0);
       
        boolean wasEventListener = false;
        // Each direct superinterface is walked separately, so one interface may reach
        // EventListener along several paths.
        for(int cnt = 0; cnt < cn.interfaces.size();cnt++){
            if(debug)System.out.println("Found interface: "+cn.interfaces.get(cnt));

            // The deeper walk decides whether this interface's own methods count, and it sets
            // isEventListener as a side effect when EventListener is reached.
            boolean eventListenerFound = visitInterface(cn.interfaces.get(cnt));

            if(eventListenerFound){
               //store in a list the potential method calls
               for (Iterator<MethodNode> methodList = cn.methods.iterator(); methodList.hasNext();) {
                    MethodNode mn = methodList.next();

                    if(debug)System.out.println("Found method in interface as potential:"+mn.name);

                    // When two superinterfaces both lead to EventListener, these names are added
                    // once for each of them.
                    potentialMethodList.add(mn.name);
                }
              wasEventListener = true;
            }//end if
        }//end for

        if(debug)System.out.println("Parsed interface: "+windowsLikeInterfacePathAndName);
        in.close();
        if(wasEventListener){
            return true;
        }else{
        return false;
        }

       }//end else

      }catch(Exception ex){
       System.out.println("INTERFACE NOT FOUND: "+windowsLikeInterfacePathAndName);
       return false;
      }

    }
      
    public boolean visitClasss(String className, String javaClassPath){
    //This method checks if the parameter class is or extends
    //EventListener

       String windowsLikeClassPathAndName = className;

       try{                     
            boolean passThrough = false;

            ClassNode cn = new ClassNode();          
            windowsLikeClassPathAndName = javaClassPath + "\\" +  windowsLikeClassPathAndName.replace("/", "\\")+".class";
            InputStream in;
            in = new FileInputStream(windowsLikeClassPathAndName);
            ClassReader cr = new ClassReader(in);
            cr.accept(cn, 0);                
            
            if(debug)System.out.println("Looking for a file: "+windowsLikeClassPathAndName);

            // ACC_INTERFACE is a single bit, so a nonzero mask means the class file describes an
            // interface.
            if((cn.access & ACC_INTERFACE) > 0){
                    visitInterface(cn.name);
                    passThrough = true;
            } else{            
                    //check if the class implements some interfaces, if so visit them
                    for(int cnt = 0; cnt < cn.interfaces.size();cnt++){
                        if(debug)System.out.println("Interface"+cnt+" "+ cn.interfaces.get(cnt));
                        visitInterface(cn.interfaces.get(cnt));
                    }
            }//end if
                
            // java/lang/Object ends the climb because it has no superclass to read next.
            if(cn.name.equals("java/lang/Object") || passThrough == true){                   
                    if(isEventListener){
                        in.close();
                        return true;
                    } else{
                        in.close();
                        return false;
                    }
            } else{
                if(cn.superName.startsWith("[")){
                    System.out.println("Super class: "+cn.superName);
                }
                // The recursive result already reflects the shared flag, so it is passed up
                // unchanged.
                boolean results = visitClasss(cn.superName, javaClassPath);                        
                in.close();

                return results;
            }//end if

      }catch(Exception ex){
       System.out.println("CLASS NOT FOUND: "+windowsLikeClassPathAndName);
       return false;
      }

    }   

    /**
     * Turns debug output on only when the given call instruction has the given name and off
     * otherwise, so each call overwrites the previous setting.
     */
    public void debugOn(MethodInsnNode min, String methodName){
    //This method enables a printf debugging output

        if(min.name.equals(methodName)){
          debug = true;              
        }
        else{
        debug = false;}

    }

    /**
     * Parses the parameter list of a method descriptor, the text between '(' and ')', into
     * paramsArray and returns the parameter count. For (I[Ljava/lang/String;J)V the text
     * I[Ljava/lang/String;J yields the entries I, [Ljava/lang/String and J, and the result is 3.
     */
    public int countParams(String mdesc){
        //This method analyze the argument types of a method and prepare a temporary string to be
        //examined by the instrumentClass method

        int isArray = 0;
        // Every slot is reset first because parsing appends to entries with +=, so text left from
        // the previous descriptor would otherwise be kept.
        for(int cnt = 0; cnt < paramsArray.length; cnt++){
            paramsArray[cnt] = "";
        }//end for

        int paramsNum = 0;
        // Skips the '(' at index 0 and stops before the last ')', which leaves out the return
        // type.
        String params = mdesc.substring(1, mdesc.lastIndexOf(")"));

        while(params.length() > 0){

            switch(params.charAt(0)){
                case '[':
                  isArray++;
                  params = params.substring(1);
                break;
                case 'B':
                case 'C':
                case 'D':
                case 'F':
                case 'I':
                case 'J':
                case 'S':
                case 'Z':
                   if(isArray > 0){
                     for(int cnt = 0; cnt < isArray; cnt++){
                         paramsArray[paramsNum] += "[";
                     }
                   }
                   paramsArray[paramsNum++] += params.substring(0,1);
                   params = params.substring(1);
                   isArray = 0;
                break;
                // The class name runs to the first ';' from the current position; cutting through
                // that ';' moves on to the next parameter.
                case 'L':
                   if(isArray > 0){
                     for(int cnt = 0; cnt < isArray; cnt++){
                         paramsArray[paramsNum] += "[";
                     }                    
                   }
                   String currentType = params.substring(1, params.indexOf(";"));
                   paramsArray[paramsNum++] += "L"+currentType;
                   params = params.substring(params.indexOf(";")+1);
                   isArray = 0;
                break;
            }
        }
        return paramsNum;        
    }

    /**
     * Reads one class file, rewrites qualifying call sites in every method and writes the result
     * under destinationClasspath, at the path that follows the sourceClasspath parameter; that
     * parameter hides the static field and here names the unpacked folder. Before each qualifying
     * call it stores the arguments in new local slots, saves the receiver, reloads the arguments
     * and calls PrintTime.start. After the call, if an instruction follows, it calls
     * PrintTime.stop with the saved receiver. On any exception the class is copied unchanged
     * instead.
     */
    public void instrumentClass(String currentClass, String sourceClasspath){
        //This method parses the class and inserts calls to the PrintTime methods
        //before and after each call to an EventListener method

        InputStream in = null;
        OutputStream out  = null;
        try{

            ClassNode cn = new ClassNode();
            in = new FileInputStream(currentClass);
            ClassReader cr = new ClassReader(in);
            cr.accept(cn, 0);

            AbstractInsnNode nextInstr = null;
            for (Iterator<MethodNode> methodList = cn.methods.iterator(); methodList.hasNext();) {

                MethodNode mn = methodList.next();                
                // The bound is re-read every round because insertions grow the list; after a
                // rewrite cnt is moved past the inserted code.
                for (int cnt = 0; cnt < mn.instructions.size(); cnt++) {

                    AbstractInsnNode currentInstr = mn.instructions.get(cnt);

                    if (currentInstr instanceof MethodInsnNode) {
                        MethodInsnNode min = (MethodInsnNode) currentInstr;

                        //Check if it is a virtual or interface method call
                        if (min.getOpcode() == INVOKEVIRTUAL || min.getOpcode() == INVOKEINTERFACE) {

                            //This block clear up the list of potential method calls
                            if(!potentialMethodList.isEmpty()) potentialMethodList.clear();
            
                            if(debug)System.out.println("VISITED CLASS: "+ cn.name);

                            // Both shared results are reset before each owner check, since
                            // visitInterface and visitClasss only ever add to them.
                            isEventListener = false;
                            // An array owner such as "[Ljava/lang/String;" is reduced to
                            // "java/lang/String" by removing the leading "[L" and the trailing
                            // ";". A primitive array such as "[I" has only the methods of
                            // java/lang/Object.
                            if (min.owner.startsWith("[")){
                                classToExplore = min.owner.endsWith(";") ? min.owner.substring(min.owner.lastIndexOf('[')+2,min.owner.length()-1) : "java/lang/Object";
                            }else {classToExplore = min.owner;}

                            //Check if the class to which the called method belongs EventListener or not
                            if(visitClasss(classToExplore, javaClassPath)){                               
                                // The call qualifies only if its name is among the methods
                                // collected from the EventListener interfaces on the owner's path,
                                // so other methods on a listener type are left alone.
                                boolean found = false;
                                boolean hasNextInstr = false;

                                //check if the method call is listed as a correct potential
                                for(int counter = 0; (counter < potentialMethodList.size()) && (!found); counter++)
                                  if(potentialMethodList.get(counter).equals(min.name)) found = true;

                                if(found){                                 
                                  // Records whether any instruction follows the call, because only
                                  // then is there a place to insert the stop sequence.
                                  if(mn.instructions.size()>cnt+1){
                                      hasNextInstr = true;
                                      nextInstr = mn.instructions.get(cnt+1);
                                  } else{ hasNextInstr = false;}                                  

                                  //analyze how many parameters are passed and save their type through the paramsArray global variables                                  
                                  int num = countParams(min.desc);                                  

                                  // currentIndex is the number of instructions inserted so far
                                  // minus one; each pre-call insert goes before
                                  // get(cnt+currentIndex+1 after the increment), which stays the
                                  // original call because every insert pushes the call one place
                                  // further.
                                  int currentIndex = -1;                                  
                                  // ClassWriter(0) below computes no sizes, so the stack limit is
                                  // raised by hand; ten leaves room above the existing operands
                                  // for the five arguments of start or stop.
                                  mn.maxStack += 10;
                                  //**********SECTION TO SAVE THE PARAMETER VALUES ON THE STACK
                                  int isAReference = 0;
                                  //this loop stores into local variables the parameters passed to a method call                                  
                                  for(int counter = num-1; counter >= 0; counter--){
                                      // A new pair of local slots is taken only when a parameter
                                      // is started, not when the loop revisits it for another
                                      // array dimension; two slots per parameter leave room for
                                      // long and double. Parameters are popped last to first, so
                                      // parameter k lands in slot M+2*(num-1-k), where M is the
                                      // original maxLocals.
                                      if(isAReference == 0){
                                          currentIndex++;
                                          mn.maxLocals += 2;
                                      }
                                       // charAt(isAReference) reads the letter after the '['
                                       // characters already seen; any array, whatever its element
                                       // type, is a reference and is stored with ASTORE.
                                       switch(paramsArray[counter].charAt(isAReference)){
                                          case 'L':                                              
                                              mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                                              isAReference = 0;
                                              break;
                                          case '[':
                                            isAReference++;
                                            //The same parameter is evaluated once again
                                            counter++;
                                          break;
                                          case 'B':
                                          case 'C':
                                          case 'I':
                                          case 'S':
                                          case 'Z':
                                              if(isAReference >=1) mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                                              else mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ISTORE, mn.maxLocals-2));
                                              isAReference = 0;
                                          break;
                                          case 'J':
                                              if(isAReference >=1) mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                                              else mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(LSTORE, mn.maxLocals-2));
                                              isAReference = 0;
                                          break;
                                          case 'F':
                                              if(isAReference >=1) mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                                              else mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(FSTORE, mn.maxLocals-2));
                                              isAReference = 0;
                                          break;
                                          case 'D':
                                              if(isAReference >=1) mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-2));
                                              else mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(DSTORE, mn.maxLocals-2));
                                              isAReference = 0;
                                          break;
                                       }
                                  }
                                  
                                  // After the stores only the receiver is left of the call's
                                  // operands; it is duplicated and one copy saved in a further new
                                  // slot, maxLocals-1, so start and stop can pass it while the
                                  // call still consumes the other copy.
                                  currentIndex++;
                                  mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new InsnNode(DUP));
                                  //After the values of the parameters are stored the refrence to the object is saved in a local variable                                                              
                                  mn.maxLocals++;
                                  currentIndex++;
                                  mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ASTORE, mn.maxLocals-1));

                                  isAReference = 0;                                  
                                  //This loop reloads the parameter values onto the operand stack before the call to PrintTime.start
                                  for(int counter = 0; counter < num; counter++){
                                      // As in the store loop, only a new parameter advances
                                      // currentIndex; revisiting one for '[' inserts nothing.
                                      if(isAReference == 0)currentIndex++;
                                      switch(paramsArray[counter].charAt(isAReference)){
                                          case 'L':                                              
                                              // maxLocals-3-2*counter is the slot the store loop
                                              // chose: with maxLocals now M+2*num+1 it equals
                                              // M+2*(num-1-counter). For num=2 and M=5, p1 went to
                                              // 5, p0 to 7 and the receiver to 9, and maxLocals is
                                              // 10, so p0 loads from 7 and p1 from 5, rebuilding
                                              // the stack the call expects.
                                              mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD, mn.maxLocals-3-2*counter));
                                              isAReference = 0;
                                              break;
                                          case '[':
                                            isAReference++;
                                            //the same parameter must be evaluated aagin
                                            counter--;
                                              break;
                                          case 'B':
                                          case 'C':
                                          case 'I':
                                          case 'S':
                                          case 'Z':
                                              if(isAReference >=1) mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD,mn.maxLocals-3-2*counter));
                                              else mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ILOAD, mn.maxLocals-3-2*counter));
                                              isAReference = 0;
                                          break;
                                          case 'J':
                                              if(isAReference >=1) mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD,mn.maxLocals-3-2*counter));
                                              else mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(LLOAD, mn.maxLocals-3-2*counter));
                                              isAReference = 0;
                                              break;
                                          case 'F':
                                              if(isAReference >=1) mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD,mn.maxLocals-3-2*counter));
                                              else mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(FLOAD, mn.maxLocals-3-2*counter));
                                              isAReference = 0;
                                              break;
                                          case 'D':
                                              if(isAReference >=1) mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD,mn.maxLocals-3-2*counter));
                                              else mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(DLOAD, mn.maxLocals-3-2*counter));
                                              isAReference = 0;
                                              break;
                                      }                                      
                                  }
                                  //Code that invokes the start method in the class PrintTime

                                  currentIndex++;
                                  // start receives the receiver, the class name, the name of the
                                  // calling method, the name of the called method and the type,
                                  // all passed as Object.
                                  mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new VarInsnNode(ALOAD, mn.maxLocals-1));
                                  currentIndex++;
                                  mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new LdcInsnNode(cn.name));
                                  currentIndex++;                                                                    
                                  mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new LdcInsnNode(mn.name));
                                  currentIndex++;
                                  mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new LdcInsnNode(min.name));
                                  currentIndex++;
                                  mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new LdcInsnNode("listener"));
                                  currentIndex++;
                                  // start and stop are resolved when the code runs, so the
                                  // rewritten archive works only where
                                  // usi/instrumentation/PrintTime with these descriptors is on the
                                  // class path.
                                  mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex), new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/PrintTime", "start", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"));
                                  
                                  //The stop code shall be invoked only if there is at least one istruction after the method call that was analyzed
                                  if(hasNextInstr){
                                      currentIndex++;
                                      // After the increment above the original call sits at
                                      // cnt+currentIndex, so the +1 places each stop instruction
                                      // just after it, each insert moving that spot along by one.
                                      mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new VarInsnNode(ALOAD, mn.maxLocals-1));
                                      currentIndex++;
                                      mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new LdcInsnNode(cn.name));
                                      currentIndex++;
                                      mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new LdcInsnNode(mn.name));
                                      currentIndex++;
                                      mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new LdcInsnNode(min.name));
                                      currentIndex++;
                                      mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new LdcInsnNode("listener"));
                                      currentIndex++;
                                      mn.instructions.insertBefore(mn.instructions.get(cnt+currentIndex+1), new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/PrintTime", "stop", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"));
                                  }
                                  
                                  // Skips the inserted code: num stores, num loads, DUP, ASTORE
                                  // and six start instructions before the call plus six stop
                                  // instructions after it make 2*num+14, so for num=1 cnt grows by
                                  // 16. With the loop's own increment cnt then lands on the
                                  // instruction that followed the call.
                                  cnt += (2*num)+14;
                                  System.out.println("Instrumented method: "+ min.name+" belongs to class " + min.owner +". Call found at "+cn.name);                                  
                                  }//end if
                               }//end if visitClasss
                           }//end if
                       }//end if
                   }//end for
               }//end formethod:methodList
            
            // Flag 0 makes ASM compute neither maximums nor frames, so the maxStack and maxLocals
            // set above are written as they are.
            ClassWriter cw = new ClassWriter(0);
            cn.accept(cw);

            // The kept part of the input path still begins with a backslash; for
            // C:\tempDest\a\B.class it is \a\B.class, and the folder part \a is created under
            // destinationClasspath first if missing.
            File checkDirectory = new File(destinationClasspath+"\\"+ currentClass.substring(sourceClasspath.length(),currentClass.lastIndexOf("\\")));
            if(!checkDirectory.exists()){
                checkDirectory.mkdirs();
            }

            out = new FileOutputStream(destinationClasspath+"\\"+currentClass.substring(sourceClasspath.length(),currentClass.length()));                
            out.write(cw.toByteArray());
            
            in.close();
            out.close();
            
            }catch(Exception e){
            // Either stream may still be null here, and any exception from closing is ignored. A
            // class that fails is reported and copied unchanged, so the packed archive keeps it.
            try{in.close();}catch(Exception ignored){}
            try{out.close();}catch(Exception ignored){}            
            System.out.println("ERROR IN: " + currentClass);            
            copyFile(sourceClasspath, new File(currentClass), destinationClasspath);
        }        
    }

    /**
     * Runs the whole pass over the fixed source folder; command-line arguments are not read.
     */
    public static void main(String[] args) {        
        InstrumentJAR instrumentJAR = new InstrumentJAR();
        instrumentJAR.traverseAndInstrument(new File(sourceClasspath));            
    }        
}
