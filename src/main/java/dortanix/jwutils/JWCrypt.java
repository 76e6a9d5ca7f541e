/*
 * Reads files and classpath resources and runs their bytes through the processor currently set on
 * JWCrypt_TA, so that processor must be set before loading.
 */
package dortanix.jwutils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import dortanix.crypt.JWCrypt_Rijndael;
import dortanix.crypt.JWCrypt_TA;

import utils.files.FileUtil;
import utils.stream.StreamUtils;

public class JWCrypt {

  static private Class cparams[] = new Class[1];
  static {
    cparams[0]=String.class;
  }
  
  public static byte[] loadFile(String path) throws IOException {
    // Throws NullPointerException if no processor has been set yet.
    return JWCrypt_TA.processor.process(FileUtil.readFile(path));
  }


  /**
   * Returns null when the resource is missing. If reading or processing throws, including when no
   * processor is set, the stack trace is printed and the raw bytes are read again without
   * processing through JWCrypt_Rijndael's class. That class resolves relative paths against its
   * own package.
   */
  public static byte[] loadResource(String path) throws IOException {
      try {
	  InputStream in = JWCrypt.class.getResourceAsStream(path);
	  if (in == null) {
	      System.out.println("[JWC] Resource at path " + path
				 + " is null");
	      return null;
	  }

	  System.out.println("[JWC] Attempting decrypt of resource at path " + path);
	  return JWCrypt_TA.processor.process(StreamUtils.readAll(in));
      }
      catch (Exception x) {
	  x.printStackTrace();
                return StreamUtils.readAll(JWCrypt_Rijndael.class.getResourceAsStream(path));
      }
  }
    public static InputStream loadResourceAsStream(String path) throws IOException {
	byte[] resource = loadResource(path);
	// A missing resource gives a null stream rather than an empty one.
	return resource == null ? null : new ByteArrayInputStream(resource);
    }

}
