/*
 * Runs in a forked JVM, reads its whole task from system properties, performs it through the
 * service manager command, and sends one Message back over a MappedChannel before exiting. Install
 * writes a unit file into the service folder, enables and starts it, then may run a post-install
 * main in this process. Remove disables and stops the unit, deletes its file, and ends a leftover
 * service process by PID. Reinstall is remove, with its failure ignored, followed by install.
 */
package dortanix.jwutils.service;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.message.Message;
import utils.stream.MappedChannel;
import utils.stream.StreamUtils;

/**
 * The service management app, forked by JWService with these properties: installs, reinstalls or
 * removes the service through the OS service manager, systemd's systemctl or the command named by
 * dortanix.serviceManager, then replies 655361 on success or 655362 with a message and details.
 */
public class ManageService {

    public static final String PROPERTY_ACTION = "manage_service_action";
    public static final String PROPERTY_START_LAUNCHER_PATH = "manage_service_start_launcher";
    public static final String PROPERTY_STOP_LAUNCHER_PATH = "manage_service_stop_launcher";
    public static final String PROPERTY_SERVICE_NEEDS_UI = "manage_service_needs_ui";
    public static final String PROPERTY_POSTINSTALL_MAIN = "manage_service_postinstall_main";
    public static final String PROPERTY_SERVICE_PID = "manage_service_pid";
    public static final String PROPERTY_SERVICE_DIR = "manage_service_dir";
    public static final String PROPERTY_SERVICE_NAME = "manage_service_name";
    public static final String PROPERTY_CHANNEL_SERVER = "manage_service_channel_server";
    public static final String PROPERTY_CHANNEL_CLIENT = "manage_service_channel_client";

    public static final String VALUE_ACTION_INSTALL = "install";
    public static final String VALUE_ACTION_REINSTALL = "reinstall";
    public static final String VALUE_ACTION_REMOVE = "remove";

    public static void main(String[] args) throws Exception {
        // The client side writes to the client file and reads the server file; the forking side
        // must have created both files. A missing channel property makes new File throw
        // NullPointerException before any reply can be sent.
        MappedChannel channel = MappedChannel.openAsClient(new File(System.getProperty(PROPERTY_CHANNEL_SERVER)),
                new File(System.getProperty(PROPERTY_CHANNEL_CLIENT)));
        String action = System.getProperty(PROPERTY_ACTION);
        // systemd unit names take no spaces
        String name = System.getProperty(PROPERTY_SERVICE_NAME).replace(' ', '-');
        Message reply;
        try {
            // A failed removal is only logged, so reinstalling a service that was never installed
            // still goes on to install it.
            if (VALUE_ACTION_REINSTALL.equals(action)) {
                try {
                    remove(name);
                } catch (Exception x) {
                    System.out.println("[ManageService] Nothing removed before reinstalling: " + x.getMessage());
                }
            }
            // Any action other than remove, including an unknown or missing one, installs:
            // "reinstall" runs remove here and then install.
            if (VALUE_ACTION_REMOVE.equals(action)) {
                remove(name);
            } else {
                install(name);
            }
            reply = new Message(655361);
        } catch (Exception x) {
            x.printStackTrace();
            // String.valueOf turns a null exception message into "null", because writeUTF would
            // throw on a null string.
            reply = new Message(655362, "Could not " + action + " service " + name, String.valueOf(x.getMessage()));
        }
        // The reply is written before the close, so the caller reads it first.
        channel.write(reply.toBytes());
        channel.close();
    }

    private static File getUnitFile(String name) {
        return new File(System.getProperty(PROPERTY_SERVICE_DIR), name + ".service");
    }

    private static void install(String name) throws Exception {
        String stop = System.getProperty(PROPERTY_STOP_LAUNCHER_PATH);
        // ExecStop is added only when a stop launcher path is set, and DISPLAY only when the
        // needs-UI property is "true" (any case).
        String unit = "[Unit]\nDescription=" + name + "\n\n[Service]\nExecStart=" + System.getProperty(PROPERTY_START_LAUNCHER_PATH) + "\n"
                + (stop != null ? "ExecStop=" + stop + "\n" : "")
                + (Boolean.getBoolean(PROPERTY_SERVICE_NEEDS_UI) ? "Environment=DISPLAY=:0\n" : "")
                + "\n[Install]\nWantedBy=multi-user.target\n";
        File unitFile = getUnitFile(name);
        Files.write(unitFile.toPath(), unit.getBytes());
        // The unit file must be written first, because the service manager is handed its absolute
        // path.
        serviceManager("enable", "--now", unitFile.getAbsolutePath());
        String postInstall = System.getProperty(PROPERTY_POSTINSTALL_MAIN);
        if (postInstall != null) {
            System.out.println("[ManageService] Running post-install " + postInstall);
            // The post-install class runs in this JVM after the service has started, and any
            // exception it throws turns the reply into the failure message.
            Class.forName(postInstall).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
    }

    /** The service's process is ended if it outlives its stop. */
    private static void remove(String name) throws Exception {
        // Disabling goes by unit name rather than by path; a failure here skips the file deletion
        // and the PID kill.
        serviceManager("disable", "--now", name);
        getUnitFile(name).delete();
        String pid = System.getProperty(PROPERTY_SERVICE_PID);
        if (pid != null) {
            // The PID is trimmed so whitespace around it does not make parseLong throw; destroy is
            // requested only if a process with that PID still exists.
            ProcessHandle.of(Long.parseLong(pid.trim())).ifPresent(ProcessHandle::destroy);
        }
    }

    private static void serviceManager(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("dortanix.serviceManager", "systemctl"));
        command.addAll(Arrays.asList(args));
        System.out.println("[ManageService] Running " + command);
        // Error output is merged into standard output and read to the end before waitFor, so a
        // full pipe cannot stall the child and the output can go into the exception message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = StreamUtils.readAllAsString(process.getInputStream()).trim();
        if (process.waitFor() != 0) {
            throw new Exception(String.join(" ", command) + ": " + output);
        }
    }
}
