package dortanix.updater;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dortanix.jwutils.JWSystem;

/** Downloads zip archives from the update URL and unpacks them. */
public class GenericUpdater {

    /** Into the app folder; files already there are replaced only if overwrite is set. */
    public static void fetchAuxiliaryArchive(String archiveName, boolean overwrite) throws IOException {
        fetchArchive(archiveName, JWSystem.getAppFolder(), overwrite);
    }

    /** The archive for this OS is named os.name's first word, a dash and os.arch, in lower case, then ".zip". */
    public static void fetchOsArchive(File folder) throws IOException {
        String name = System.getProperty("os.name").split(" ")[0] + "-" + System.getProperty("os.arch");
        fetchArchive(name.toLowerCase() + ".zip", folder, true);
    }

    private static void fetchArchive(String archiveName, File folder, boolean overwrite) throws IOException {
        URL url = new URL(JWSystem.getUpdateURL() + "/" + archiveName);
        System.out.println("[GenericUpdater] Fetching " + url + " into " + folder);
        try (ZipInputStream zip = new ZipInputStream(url.openStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (overwrite || !file.exists()) {
                    file.getParentFile().mkdirs();
                    Files.copy(zip, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
