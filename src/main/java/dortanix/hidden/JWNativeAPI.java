package dortanix.hidden;

import java.io.File;

import dortanix.jwutils.JWSystem;

/** The product's native library, which the OS archive unpacks into the app folder. */
public class JWNativeAPI {

    private static volatile boolean loaded = false;

    public static boolean isLoaded() {
        return loaded;
    }

    public static void loadLibrary() {
        File library = new File(JWSystem.getAppFolder(), System.mapLibraryName("JWNativeAPI"));
        System.out.println("[JWNativeAPI] Loading " + library);
        System.load(library.getAbsolutePath());
        loaded = true;
    }
}
