package dortanix.crypt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts with AES (Rijndael) in its default mode, ECB with PKCS5 padding, under the key its
 * creator hands in.
 */
public class JWCrypt_Rijndael implements JWCrypt_TA.Processor {

    private final SecretKeySpec key;

    public JWCrypt_Rijndael(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    /** Throws IllegalArgumentException on bytes that do not decrypt under the key. */
    public byte[] process(byte[] dat) {
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(dat);
        } catch (GeneralSecurityException x) {
            throw new IllegalArgumentException("Cannot decrypt " + dat.length + " bytes", x);
        }
    }
}
