/*
 * Sets or clears read permission for every user, not only the owner.
 */
package dortanix.jwutils;

import java.io.File;

public class JWGenericOS {

    public static void setReadableForAllUsers(File file, boolean readable) {
        file.setReadable(readable, false);
    }
}
