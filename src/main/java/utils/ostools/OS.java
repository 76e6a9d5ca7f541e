package utils.ostools;

public class OS {

    /** Read on each call from os.name. */
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
