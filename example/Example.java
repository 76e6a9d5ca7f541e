import java.util.Arrays;
import java.util.HexFormat;

import dortanix.AsyncAuxDownloader;
import dortanix.crypt.JWCrypt_Rijndael;
import dortanix.crypt.JWCrypt_TA;
import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWCrypt;
import dortanix.jwutils.JWService;
import dortanix.jwutils.JWSystem;

/**
 * A caller of the library, run by example/run.sh with the built jar as -javaagent.
 * Arguments: its key in hex, and its encrypted file.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        JWCrypt_TA.addProcessor("example", new JWCrypt_Rijndael(HexFormat.of().parseHex(args[0])));
        System.out.println("[Example] Encrypted class says: " + Class.forName("Secret").getMethod("say").invoke(null));
        System.out.println("[Example] Encrypted file reads: " + new String(JWCrypt.loadFile(args[1])).trim());

        AsyncAuxDownloader.startAuxiliaryArchiveFetch("extras.zip");
        AsyncAuxDownloader.blockUntilDownloaderFinishes("extras.zip");
        System.out.println("[Example] App folder holds " + Arrays.toString(JWSystem.getAppFolder().list())
                + ", native library loaded: " + JWNativeAPI.isLoaded());

        JWService.installService("Example$Service", "Example$Stop", false);
        for (int i = 0; i < 100 && !JWService.isServiceRunning(); i++) {
            Thread.sleep(100);
        }
        System.out.println("[Example] Service running: " + JWService.isServiceRunning() + ", PID " + JWService.getServicePID());
        JWService.removeService();
        System.out.println("[Example] Service running after removal: " + JWService.isServiceRunning());
    }

    /** The service's start virtual app: runs until it is stopped. */
    public static class Service {
        public static void main(String[] args) throws InterruptedException {
            System.out.println("[Example.Service] Running");
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    /** The service's stop virtual app: ends the process whose PID the service wrote. */
    public static class Stop {
        public static void main(String[] args) {
            System.out.println("[Example.Stop] Stopping PID " + JWService.getServicePID());
            ProcessHandle.of(Long.parseLong(JWService.getServicePID())).ifPresent(ProcessHandle::destroy);
        }
    }
}

/** Kept encrypted on the class path: it loads only through the agent's processor. */
class Secret {
    public static String say() {
        return "decrypted by the agent";
    }
}
