/*
 * Tests JWService against stub commands instead of a real service manager or registry. System
 * properties set once before any test point the shared folder at a fresh temporary directory and
 * the service manager at stubs/systemctl. The first test installs a service that runs the Service
 * class, checks its launcher folder, waits for the process, reinstalls it, and expects a new PID.
 * It then removes the service twice, expecting the second removal to fail. The second test fakes a
 * Windows os.name so the registry path runs, then reads the reg stub's log.
 */
package dortanix.jwutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import utils.stream.StreamUtils;

public class JWServiceTest {

    /** The service's own virtual app: runs until it is ended. */
    public static class Service {
        public static void main(String[] args) throws InterruptedException {
            // Sleeping for Long.MAX_VALUE milliseconds keeps the process alive, so its PID and
            // command line can be inspected until the service is removed.
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    /**
     * Resolved against the working directory when the class loads, so tests must run from the
     * directory that holds stubs.
     */
    private static final String SYSTEMCTL = new File("stubs/systemctl").getAbsolutePath();

    @BeforeClass
    public static void settings() throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("dortanix.sharedFolder", Files.createTempDirectory("shared").toString());
        System.setProperty("dortanix.appName", "svcapp");
        System.setProperty("dortanix.bundleName", "Bundle");
        System.setProperty("dortanix.serviceManager", SYSTEMCTL);
    }

    private static String awaitRunningService() throws Exception {
        // Polls up to 200 times at 100 ms intervals, about 20 seconds, before the assertion gives
        // up.
        for (int i = 0; i < 200 && !JWService.isServiceRunning(); i++) {
            Thread.sleep(100);
        }
        assertTrue(JWService.isServiceRunning());
        String pid = JWService.getServicePID();
        // Each get() throws if the process has exited or its command line cannot be read; the
        // suffix check confirms that the launched command runs Service.
        String commandLine = ProcessHandle.of(Long.parseLong(pid)).get().info().commandLine().get();
        assertTrue(commandLine, commandLine.endsWith(Service.class.getName()));
        return pid;
    }

    @Test
    public void installsRunsAndRemovesAService() throws Exception {
        JWService.setDefaultServiceName("jwtest-svc");
        JWService.installService(Service.class.getName(), false);
        File launchers = new File(System.getProperty("dortanix.sharedFolder"), "svcapp");
        // The launcher folder is named after dortanix.appName inside the shared folder and must
        // not be writable by other users.
        assertFalse(Files.getPosixFilePermissions(launchers.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        String pid = awaitRunningService();
        Process isActive = new ProcessBuilder(SYSTEMCTL, "is-active", "jwtest-svc").start();
        assertEquals("active", StreamUtils.readAllAsString(isActive.getInputStream()).trim());
        JWService.reinstallService(Service.class.getName(), false);
        // A different PID shows that reinstalling replaced the running process rather than leaving
        // it in place.
        assertNotEquals("reinstalling restarts the service", pid, awaitRunningService());

        JWService.removeService();
        assertFalse(JWService.isServiceRunning());
        try {
            // Removing an unloaded unit must surface the service manager's error text through
            // ServiceManagementException.
            JWService.removeService();
            fail("a second removal succeeded");
        } catch (JWService.ServiceManagementException x) {
            assertTrue(x.getMessage(), x.getMessage().contains("Unit jwtest-svc.service not loaded"));
        }
    }

    @Test
    public void restartOnFailureIsSetThroughTheRegistryOnWindows() throws Exception {
        new ProcessBuilder("true").start().waitFor(); // starts processes before os.name is changed
        File log = new File("/tmp/reg-stub.log");
        log.delete();
        String osName = System.getProperty("os.name");
        System.setProperty("dortanix.regCommand", new File("stubs/reg").getAbsolutePath());
        JWService.setServiceRestartOnFailure("svc", true, true);
        // With the real os.name, the call must not run reg at all, so the log deleted above stays
        // absent.
        assertFalse("reg runs only on Windows", log.exists());
        System.setProperty("os.name", "Windows 10");
        try {
            JWService.setServiceRestartOnFailure("svc", true, true);
            JWService.setServiceRestartOnFailure("svc", false, false);
        } finally {
            // Restoring os.name in finally keeps the faked Windows value from leaking into later
            // tests.
            System.setProperty("os.name", osName);
        }
        String key = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\services\\svc";
        // Enabling writes the FailureActions binary value with /f, and disabling deletes it, in
        // call order.
        assertEquals(Arrays.asList(
                "reg add " + key + " /v FailureActions /t REG_BINARY /d 805101000000000000000000030000001400000001000000"
                        + "60ea00000100000060ea00000100000000000000 /f",
                "reg delete " + key + " /v FailureActions /f"), Files.readAllLines(log.toPath()));
    }
}
