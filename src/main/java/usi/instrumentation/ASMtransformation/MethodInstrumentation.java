/*
 * Rewrites one call site inside a method's bytecode so that the called method is timed.
 * countParams parses the callee descriptor into the shared paramsArray, and addAt reads that array
 * to pop the call's arguments into new locals, save a copy of the value beneath them and push the
 * arguments back, so that PrintTime.start can run before the call. The call itself is wrapped in a
 * catch-all try range, so PrintTime.stop runs after it both on normal return and on an exception,
 * which is then rethrown. addAt is synchronized because both methods share paramsArray, and it
 * returns the index of its last inserted node so a caller can keep scanning the same list.
 */
package usi.instrumentation.ASMtransformation;

import java.util.ArrayList;
import java.util.LinkedList;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Modify a class
 *
 */
public class MethodInstrumentation implements Opcodes {
    
	
	/**
	 * One entry per parameter of the last descriptor parsed by countParams. Each entry is the type
	 * letter, or L plus the internal name without its ';', preceded by one '[' per array
	 * dimension; only the first 100 slots exist.
	 */
	private String[] paramsArray = new String [100];
		
	/**
	 * Names of called methods instrumented by addAt, appended once per call site, so a method
	 * called from several places appears several times.
	 */
	protected LinkedList<String> instrumentMethods = new LinkedList<String>();
	
	/**
	 * Count the number of param in a method signature  
	 * @param mdesc : method signature descriptor
	 * @return the number of arguments 
	 */
	private int countParams(String mdesc){
		// Every slot is cleared first because entries are built by appending to the existing
		// string.
		int cnt = 0;
		for(cnt = 0; cnt < paramsArray.length; cnt++)
			paramsArray[cnt] = "";
		int currentIndex = 0, paramsNum = 0, isArray = 0;
		String params,currentType;
		
		// Keeps only the argument list, e.g. "(I[Ljava/lang/String;J)V" gives
		// "I[Ljava/lang/String;J", which parses to "I", "[Ljava/lang/String", "J" and a count of
		// 3.
		params = mdesc.substring(1 , mdesc.lastIndexOf(")"));
		while(params.length() > 0)
		{
	        
			// Each case consumes its characters from the front of params, so currentIndex stays 0
			// and only the first remaining character is examined.
			switch(params.charAt(currentIndex))
			{
			// Array dimensions are counted and consumed here, then written as a prefix onto the
			// next element type, which completes the parameter.
			case ('['): isArray ++;
							params = params.substring(1);
							currentIndex = 0;
							break;
			case 'L': if(isArray > 0)
					  {
						  for(int cnt2 = 0; cnt2 < isArray; cnt2++)
							  paramsArray[paramsNum] += "[";
					  }
					  // The class name runs up to the first ';', which is dropped from both the
					  // stored entry and the remaining text.
					  currentType = params.substring(1, params.indexOf(";"));
					  paramsArray[paramsNum++] += "L" + currentType;
				      params = params.substring(params.indexOf(";") + 1);
				      currentIndex = 0;
				      isArray = 0;
				      break;
			case 'Z': 
			case 'S':
			case 'I': 
			case 'B':
			case 'C':
			case 'F':
			case 'J':
			// Primitive types are a single character, and a long or double still counts as one
			// parameter.
			case 'D':if(isArray > 0)
					 {
						 for(int cnt2 = 0; cnt2 < isArray; cnt2++)
							 paramsArray[paramsNum] += "[";
					 }
			         currentType = params.substring(0, 1);
			         paramsArray[paramsNum++] += currentType;
			         params = params.substring(1);
			         currentIndex = 0;
			         isArray = 0;
			         break;
			}	 
		}
		// Number of completed parameters, equal to the number of filled slots in paramsArray.
		return paramsNum;
	}
	

	
	  /**
	   * 
	   * Instrument selected firstCall of an application
	   * @param cnt
	   * @param instrumentationType
	   * @param cn
	   * @param mn
	   * @param min
	   * @return bulb holding the updated instruction number and the nodes
	   */
	public synchronized ClassNodeBulb addAt(int cnt,
						     		    String instrumentationType,
			                            ClassNode cn,
			                            MethodNode mn,
			                            MethodInsnNode min){
				
	    // currentIndex counts nodes inserted so far relative to cnt, whose node is the one the try
	    // range later ends after, so cnt is expected to index the call instruction; isAReference
	    // counts array dimensions seen on the current parameter.
	    int currentIndex = -1, num = 0,isAReference = 0;
	    
	    // Fills paramsArray for the callee's descriptor; both loops below read it.
	    num = countParams(min.desc);
	    	
		// Headroom for the values the inserted code pushes, such as the saved copy and the four
		// strings passed to PrintTime.
		mn.maxStack += 10;
		
    	// Arguments are popped last-first because the last one is on top of the stack; with M the
    	// original maxLocals, each takes two slots so that a long or double fits, the last
    	// parameter going to slot M and the first to M + 2 * (num - 1).
    	for(int cnt2 = num - 1; cnt2 >= 0; cnt2--)
    	{
	   		// The slots and an index step are taken only on the first character of a parameter,
	   		// not on each '[' re-examination.
	   		if(isAReference == 0){
	   		   currentIndex++;
	   		   mn.maxLocals += 2;
	   		}	   		
			// Each insertion targets cnt + currentIndex, which is still the original node because
			// currentIndex equals the nodes already placed before it, so the inserted nodes keep
			// their creation order.
			switch(paramsArray[cnt2].charAt(isAReference))
		    {
		      case 'I':     
		      case 'B':
		      case 'C':
		      case 'Z':
		      case 'S':		    
		    	  if(isAReference >= 1)
		    		  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ASTORE,mn.maxLocals - 2));
		    	  else
		    		  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ISTORE,mn.maxLocals - 2));
		    	  isAReference = 0;
		      break;
		      case 'F':
		    	  if(isAReference >= 1)
		    		  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ASTORE,mn.maxLocals - 2));
		    	  else
		    		  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(FSTORE, mn.maxLocals - 2));
		    	  isAReference = 0;break;
		      case 'D':
		    	  if(isAReference >= 1)
		    		  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ASTORE,mn.maxLocals - 2));
		    	  else
		    		  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(DSTORE, mn.maxLocals - 2));
		    	  isAReference = 0;
		    	  break;
		      case 'J':		    	  
		    	  if(isAReference >= 1)
		    		  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ASTORE,mn.maxLocals - 2));
		    	  else
		    		  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(LSTORE, mn.maxLocals - 2));
		    	  isAReference = 0;
		    	  break;
		      case 'L': 
		    	  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ASTORE,mn.maxLocals - 2));
		    	  isAReference = 0;
		    	  break;   
		      // An array prefix bumps the character offset and undoes the loop's decrement, so the
		      // same parameter is examined again at its next character; "[[I" takes three passes
		      // and stores one reference with ASTORE.
		      case '[': isAReference ++;
		    	     	cnt2++;
		      		    break;
		    }
		 }
			
	    // With the arguments popped, DUP plus ASTORE keep a copy of the value now on top in slot M
	    // + 2 * num, which both start and stop receive.
	    currentIndex++;
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new InsnNode(DUP));
		mn.maxLocals += 1;
	    currentIndex++;
		mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ASTORE,mn.maxLocals - 1));
		
	    isAReference = 0;
		// Arguments are reloaded first-to-last from maxLocals - 3 - 2 * cnt2, mirroring the stores:
		// with maxLocals now M + 2 * num + 1, parameter 0 comes from M + 2 * (num - 1) and
		// parameter num - 1 from M.
		for(int cnt2 = 0; cnt2 < num; cnt2++)
		{
			if(isAReference == 0)
			   currentIndex++;			
		    
			switch(paramsArray[cnt2].charAt(isAReference))
			{
			  case 'I':     
			  case 'B':
			  case 'C':
			  case 'Z':
			  case 'S':    
				  if(isAReference >= 1)
			    	  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD, mn.maxLocals - 3 - 2 * cnt2));
			      else
			          mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ILOAD, mn.maxLocals - 3 - 2 * cnt2));			
				  isAReference = 0;
			  break;
			  case 'F':
				  if(isAReference >= 1)
			    	  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD, mn.maxLocals - 3 - 2 * cnt2));
			      else
		              mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(FLOAD, mn.maxLocals - 3 - 2 * cnt2));
				  isAReference = 0;
			  break;
			  case 'D':   
				  if(isAReference >= 1)
			    	  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD, mn.maxLocals - 3 - 2 * cnt2));
			      else
					  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(DLOAD, mn.maxLocals - 3 - 2 * cnt2));
				  isAReference = 0;
			  break;
			  case 'J':
				  if(isAReference >= 1)
			    	  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD, mn.maxLocals - 3 - 2 * cnt2));
			      else
					  mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(LLOAD, mn.maxLocals - 3 - 2 * cnt2));
				  isAReference = 0;
			  break;
			  case 'L':mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD, mn.maxLocals - 3 - 2 * cnt2));
			  		   isAReference = 0;
                       break;
			  // Same array handling as the store loop, but this loop runs forward, so cnt2 is
			  // decremented to repeat the parameter.
			  case '[':isAReference ++;
			           cnt2--;
			  }
		}	
		
		// Pushes the saved copy as the first of the five values PrintTime.start takes.
		currentIndex++;
	    mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD, mn.maxLocals - 1));
	    
	  //Class Name
	    currentIndex++;
	    mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(cn.name));
	   
	  //Method Name
	    currentIndex++;
	    mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(mn.name));
	    
	  //Called Method Name
	    currentIndex++;
	    mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(min.name));
	   
	  //Instrumentation Type
	    currentIndex++;
	    mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(instrumentationType));
	   
      //                                           PrintTime.start ( dup  , className ,         method          , calledMethod    ,  instrType)
	    currentIndex++;
	    // start consumes only the five values pushed after the reloaded arguments, so the stack
	    // the call expects is left as it was.
	    mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex), new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/PrintTime", "start", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"));
	  
	    LabelNode tryBegin = new LabelNode(new Label());
	    currentIndex++;
	    // Placed directly before the original call, so the try range holds just that instruction.
	    mn.instructions.insertBefore(mn.instructions.get(cnt + currentIndex) , tryBegin);
	        
	    LabelNode tryEnd = new LabelNode(new Label());
	    currentIndex++;
	    // insert places a node after its target, here the original call at cnt + 2num + 9, so the
	    // range ends right after it; from here each node lands at cnt + currentIndex + 1.
	    mn.instructions.insert(mn.instructions.get(cnt + currentIndex), tryEnd);
	   
	    // Normal exit path: once the call returns, stop receives the same five values start did.
	    if(mn.instructions.size() > cnt + 1)
	    {
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD, mn.maxLocals - 1));
	    	//Class Name
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(cn.name));
	    	//Method Name
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(mn.name));
	    	//Called Method Name
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(min.name));   
	    	//Instrumentation Type
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(instrumentationType));   
	    	//PrintTime.stop ( dup  , className ,         method          , calledMethod    ,  instrType)
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/PrintTime", "stop", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"));
	    	
	    	// Target of the jump that skips the handler on the normal path.
	    	LabelNode bridgeLabel = new LabelNode();
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), bridgeLabel);
		      
	        // Inserted after the same node as the label without advancing currentIndex, so it
	        // lands between stop and the label; the handler nodes that follow are then inserted
	        // ahead of the label, which ends up after ATHROW.
	        mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new JumpInsnNode(GOTO, bridgeLabel));

	    	LabelNode tryFinally = new LabelNode(new Label());
	    	currentIndex++;
	    	// Handler entry; the thrown value arrives on the stack here and is saved in a new
	    	// local so stop can run before it is rethrown.
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), tryFinally);
	    	
	    	// One more slot for the exception, which leaves the saved copy at maxLocals - 2.
	    	mn.maxLocals ++;
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ASTORE, mn.maxLocals - 1));
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD, mn.maxLocals - 2));
	    	//Class Name
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(cn.name));
	    	//Method Name
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(mn.name));
	    	//Called Method Name
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(min.name));   
	    	//Instrumentation Type
	    	currentIndex++;
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new LdcInsnNode(instrumentationType));   
	    	//PrintTime.stop ( dup  , className ,         method          , calledMethod    ,  instrType)
	    	 currentIndex++;   
	    	mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/PrintTime", "stop", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V"));
	    	
            currentIndex++;
            mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new VarInsnNode(ALOAD, mn.maxLocals - 1));
            currentIndex++;
            // Rethrows the saved exception so the call's failure still propagates after stop has
            // run.
            mn.instructions.insert(mn.instructions.get(cnt + currentIndex), new InsnNode(ATHROW));
              
            ArrayList<TryCatchBlockNode> tryCatchBlocks = new ArrayList<TryCatchBlockNode>();
            // A null type catches every exception, like a finally block, over just the original
            // call.
            TryCatchBlockNode newBlock = new TryCatchBlockNode(tryBegin, tryEnd, tryFinally, null);
            tryCatchBlocks.add(newBlock);

            // The new block goes first because the JVM checks handlers in table order, and this
            // range lies inside any existing one covering the call.
            for(TryCatchBlockNode current: mn.tryCatchBlocks)
            {
                tryCatchBlocks.add(current);
            }

            mn.tryCatchBlocks = tryCatchBlocks;
	    }
	    // Counts everything inserted: 2num + 9 nodes before the call and 19 after it, so when the
	    // block above runs cnt now indexes the bridge label, the last inserted node.
	    cnt += (2 * num + 14 + 14);
	    	    
	    instrumentMethods.add(min.name);
	    
	    return new ClassNodeBulb(cnt, cn, mn, min);
	}


}
