/*
 * Each public method builds the arguments for one reg subcommand and runs it through the private
 * runner, which waits for it and turns a nonzero exit into an IOException.
 */
package dortanix.jwutils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/** Writes the Windows registry through Windows' own reg command, or the one named by dortanix.regCommand. */
public class JWWindowsRegistry {

    public static void regSetBinary(String hive, String key, String valueName, byte[] data, String type) throws IOException, InterruptedException {
        // The data goes on the command line as lower-case hex, so bytes {0x0A, 0xFF} become
        // "0aff"; /f overwrites an existing value without a prompt.
        reg("add", hive + "\\" + key, "/v", valueName, "/t", type, "/d", HexFormat.of().formatHex(data), "/f");
    }

    public static void deleteValue(String hive, String key, String valueName) throws IOException, InterruptedException {
        reg("delete", hive + "\\" + key, "/v", valueName, "/f");
    }

    private static void reg(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("dortanix.regCommand", "reg"));
        command.addAll(Arrays.asList(args));
        // Output goes to this process's console; the call blocks until reg ends, and exit 1 on
        // "add" becomes "reg add failed with exit code 1".
        int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exit != 0) {
            throw new IOException("reg " + args[0] + " failed with exit code " + exit);
        }
    }
}
