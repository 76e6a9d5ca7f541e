package utils.files;

import java.io.File;

public class PermissionsUtil {

    /** Read, write and execute for all users, on the path and everything below it. */
    public static void setRecursiveFullPermissions(String path) {
        File file = new File(path);
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(true, false);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                setRecursiveFullPermissions(child.getPath());
            }
        }
    }
}
