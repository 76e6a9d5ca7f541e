package dortanix.updater;

/** Launch properties are the system properties that the launcher passes. */
public class JWLaunchProperties {

    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = System.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
