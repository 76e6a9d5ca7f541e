/*
 * Encrypts a compiled class, puts it in a folder outside the class path, and checks that the agent
 * decrypts it through a processor registered for that folder's path. JWCrypt_TA's state is global,
 * so the processor stays registered for the rest of the JVM.
 */
package dortanix.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Test;

import dortanix.jwutils.JWCryptTest;

/** Runs with the built jar as -javaagent. */
public class JWCrypt_TAIT {

    public static class Hello implements Supplier<String> {
        public String get() {
            return "decrypted class runs";
        }
    }

    @Test
    public void agentDecryptsLoadedClassesThroughTheProcessor() throws Exception {
        // The assertion expects the agent instance to exist, which the class comment ties to
        // running with the built jar as agent.
        assertNotNull(JWCrypt_TA.getINST());
        String path = Hello.class.getName().replace('.', '/') + ".class";
        File folder = Files.createTempDirectory("jwcta").toFile();
        File encrypted = new File(folder, path);
        encrypted.getParentFile().mkdirs();
        // Written under its package path so a class loader over the folder finds it by class name.
        Files.write(encrypted.toPath(), JWCryptTest.encrypt(Hello.class.getResourceAsStream("/" + path).readAllBytes()));

        JWCrypt_TA.addProcessor(folder.getPath(), new JWCrypt_Rijndael(JWCryptTest.KEY));
        // A null parent keeps the loader from delegating to the application class path, where the
        // plain Hello would be found instead of the encrypted copy.
        Class<?> loaded = new URLClassLoader(new URL[] {folder.toURI().toURL()}, null).loadClass(Hello.class.getName());
        // Hello is cast only to Supplier, which both loaders share, because the decrypted Hello is
        // a different class from the one this test compiled against.
        assertEquals("decrypted class runs", ((Supplier<?>) loaded.getDeclaredConstructor().newInstance()).get());
    }
}
