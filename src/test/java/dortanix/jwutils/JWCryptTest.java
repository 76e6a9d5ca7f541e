/*
 * Checks that JWCrypt decrypts both a plain file and a classpath resource once a JWCrypt_Rijndael
 * processor is registered under "test", using ciphertext made by the local AES helper with the
 * same key. It also checks that an unencrypted resource comes back unchanged and a missing one
 * yields null.
 */
package dortanix.jwutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import dortanix.crypt.JWCrypt_Rijndael;
import dortanix.crypt.JWCrypt_TA;

public class JWCryptTest {

    /**
     * Sixteen ASCII bytes, so this is a 128-bit AES key; it must be the same key given to
     * JWCrypt_Rijndael, or the encrypted fixtures would not decrypt.
     */
    public static final byte[] KEY = "0123456789abcdef".getBytes();

    public static byte[] encrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return cipher.doFinal(plain);
    }

    @Test
    public void loadsFilesAndResourcesThroughTheProcessor() throws Exception {
        JWCrypt_TA.addProcessor("test", new JWCrypt_Rijndael(KEY));
        File file = File.createTempFile("jwcrypt", ".enc");
        file.deleteOnExit();
        Files.write(file.toPath(), encrypt("secret file".getBytes()));
        assertEquals("secret file", new String(JWCrypt.loadFile(file.getPath())));

        // Fixtures are written into the classpath root directory so that getResource can find
        // them, which needs test classes loaded from a directory rather than a jar.
        File resources = new File(JWCryptTest.class.getResource("/").toURI());
        Files.write(new File(resources, "encrypted.bin").toPath(), encrypt("secret resource".getBytes()));
        Files.write(new File(resources, "plain.txt").toPath(), "plain resource".getBytes());
        assertEquals("secret resource", new String(JWCrypt.loadResource("/encrypted.bin")));
        assertEquals("plain resource", new String(JWCrypt.loadResource("/plain.txt")));
        assertNull(JWCrypt.loadResource("/missing.bin"));
    }
}
