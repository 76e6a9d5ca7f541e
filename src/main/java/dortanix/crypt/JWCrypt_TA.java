/*
 * Acts as a Java agent. premain stores the Instrumentation and registers a transformer for classes
 * loaded after it. The transformer passes each class file's bytes to the single static processor
 * set through addProcessor and returns the result. Until a processor is set, classes stay
 * unchanged and the first eight bytes of each one are printed in hex. Transforms run one at a time
 * on a private lock.
 */
package dortanix.crypt;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.HashMap;

public class JWCrypt_TA {

  private static Instrumentation INST;

  /**
   * Returns null until premain has run.
   */
  public static Instrumentation getINST(){
    return INST;
  }

    


  static boolean DEBUG=false;
  /**
   * Called by the JVM before main when the jar is started as an agent; args is not read.
   */
  public static void premain(String args,Instrumentation instrumentation) throws IOException {


    INST=instrumentation;

    if (DEBUG) System.out.println("JWC_TA started");
    instrumentation.addTransformer(new JWCTransformer());
    

  }

  private static final HashMap processors=new HashMap();
  
  public static Processor processor;
  public static void addProcessor(String path, Processor proc) {
    // Each call replaces the previous processor; path appears only in debug output.
    processor=proc;
    if (DEBUG)  System.out.println("[JWC TA] Processor "+path);
  }
    /**
     * Drops a leading "file:/" and then keeps only letters and digits; for example
     * "file:/a/b-1.jar" gives "ab1jar".
     */
    public static String condense(String path) {
	if (path.startsWith("file:/"))
	    path=path.substring(6);
	StringBuffer sb=new StringBuffer();
	char cs[]=path.toCharArray();

	for (int i=0;i<cs.length;i++) {
	    if (Character.isLetterOrDigit(cs[i]))
		sb.append(cs[i]);
	}
	return sb.toString();
    }

  private static final Object LOCK = new Object();

  public static final class JWCTransformer implements ClassFileTransformer {
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer)
    throws IllegalClassFormatException {
      synchronized (LOCK) {
        // The code source location is used only in the debug messages.
        String loc=""+protectionDomain.getCodeSource().getLocation();
        
        if (processor==null) {
          if (DEBUG) System.out.println("[JWC TA] Asked to transform "+className+" size "+classfileBuffer.length+", no processor set yet ("+loc+")");
          for (int i=0; i<8; i++) {
            System.out.print(Integer.toHexString(0xff&classfileBuffer[i]));
          }
          System.out.println();
          // Returning null tells the JVM to keep the original class bytes.
          return null;
        }
        if (DEBUG)  System.out.println("[JWC TA] Asked to transform "+className+" size "+classfileBuffer.length+" using "+processor+" ("+loc+")");
        // The processor's output is returned as it is; per the ClassFileTransformer contract, a
        // null leaves the class unchanged.
        byte dat[]=processor.process(classfileBuffer);
        if (DEBUG)    System.out.println("[JWC TA] Returning "+className+" / "+dat);
        return dat;
      }
    }
  }



  public interface Processor {
    public byte[] process(byte dat[]);
  }
}
