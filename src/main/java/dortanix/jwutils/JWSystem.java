package dortanix.jwutils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import dortanix.jwutils.service.ManageService;

import utils.files.FileLockUtil;

/**
 * The settings given at launch as system properties (dortanix.*), and the virtual apps: a virtual
 * app's name is its main class, but for the service management app's, which is ManageService.
 * A virtual app runs in a new JVM, on this one's class path, with this one's dortanix.* settings.
 */
public class JWSystem {

    public static final String MANAGEMENT_APP = "DortaNix Service Management App";

    /** Held for the life of an app that a service launcher started. */
    private static FileLock serviceLock;

    public static File getAppFolder() {
        return new File(System.getProperty("dortanix.appFolder", "."));
    }

    public static File getAllAppVersionsSharedFolder() {
        return new File(System.getProperty("dortanix.sharedFolder", "."));
    }

    public static String getMyAppName() {
        return System.getProperty("dortanix.appName");
    }

    public static String getAppBundleName() {
        return System.getProperty("dortanix.bundleName");
    }

    public static String getUpdateURL() {
        return System.getProperty("dortanix.updateURL", "");
    }

    /** Also handed on to the virtual apps started from now on. */
    public static void overrideSourceLauncherUpdateURL(URL url) {
        System.setProperty("dortanix.updateURL", url.toString());
    }

    public static File getLauncherLocationForVirtualApp(File directory, String shortcutName) {
        return new File(directory, shortcutName + ".sh");
    }

    /** Writes an executable shell launcher that starts the virtual app with the given properties. */
    public static File saveLauncherShortcutForVirtualApp(File directory, String shortcutName, String virtualApp, Properties properties, boolean elevate) throws IOException {
        File launcher = getLauncherLocationForVirtualApp(directory, shortcutName);
        StringBuilder script = new StringBuilder("#!/bin/sh\nexec");
        for (String word : virtualAppCommand(virtualApp, properties, null, elevate)) {
            script.append(" '").append(word.replace("'", "'\\''")).append('\'');
        }
        Files.write(launcher.toPath(), (script + " \"$@\"\n").getBytes());
        launcher.setExecutable(true, false);
        return launcher;
    }

    /** Elevation goes through the command named by dortanix.elevateCommand (pkexec by default). */
    public static void forkVirtualApp(String virtualApp, Properties properties, String[] args, boolean elevate, boolean waitFor) throws IOException, InterruptedException {
        System.out.println("[JWSystem] Forking virtual app " + virtualApp);
        Process process = new ProcessBuilder(virtualAppCommand(virtualApp, properties, args, elevate)).inheritIO().start();
        if (waitFor) {
            process.waitFor();
        }
    }

    private static List<String> virtualAppCommand(String virtualApp, Properties properties, String[] args, boolean elevate) {
        List<String> command = new ArrayList<>();
        if (elevate) {
            command.add(System.getProperty("dortanix.elevateCommand", "pkexec"));
        }
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).getAbsolutePath());
        }
        command.add("-cp");
        command.add(String.join(File.pathSeparator, classPath));
        Properties all = new Properties();
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("dortanix.")) {
                all.setProperty(name, System.getProperty(name));
            }
        }
        if (properties != null) {
            all.putAll(properties);
        }
        for (String name : all.stringPropertyNames()) {
            command.add("-D" + name + "=" + all.getProperty(name));
        }
        command.add(JWSystem.class.getName());
        command.add(MANAGEMENT_APP.equals(virtualApp) ? ManageService.class.getName() : virtualApp);
        if (args != null) {
            command.addAll(Arrays.asList(args));
        }
        return command;
    }

    /**
     * Starts a virtual app: args[0] is its main class, the rest its arguments. With jwservice_lockfile
     * set, the app locks that lock file in the shared folder for its whole life and writes its PID
     * there, unless another process (the running service, for a Stop launcher) holds it.
     */
    public static void main(String[] args) throws Exception {
        String lockName = System.getProperty("jwservice_lockfile");
        if (lockName != null) {
            File lockFile = new File(getAllAppVersionsSharedFolder(), lockName + ".lock");
            // The PID is written before the lock is taken, so a caller that sees the lock finds it.
            if (!FileLockUtil.isFileCurrentlyLocked(lockFile)) {
                Files.write(lockFile.toPath(), Long.toString(ProcessHandle.current().pid()).getBytes());
                serviceLock = new RandomAccessFile(lockFile, "rw").getChannel().tryLock();
            }
        }
        Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
