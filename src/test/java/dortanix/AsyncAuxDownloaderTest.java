/*
 * Serves a temporary folder as the update URL and checks what AsyncAuxDownloader is expected to
 * do: fetch an auxiliary archive and load the native library, fetch the OS archive only once per
 * JVM, and let a name be started again after a failure. Both tests set global system properties
 * and share the static state of the downloader and JWNativeAPI.
 */
package dortanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import dortanix.hidden.JWNativeAPI;

public class AsyncAuxDownloaderTest {

    private static void zip(File archive, File file) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            out.putNextEntry(new ZipEntry(file.getName()));
            out.write(Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void fetchesArchivesAndLoadsTheNativeLibraryOnce() throws Exception {
        File updates = Files.createTempDirectory("updates").toFile();
        File app = Files.createTempDirectory("app").toFile();
        // The URL is used as a prefix, and each archive is fetched from it plus "/" plus the
        // archive name.
        System.setProperty("dortanix.updateURL", "file:" + updates.getAbsolutePath());
        System.setProperty("dortanix.appFolder", app.getPath());
        File library = new File(updates, System.mapLibraryName("JWNativeAPI"));
        // Needs gcc on the PATH to build the stub library that JWNativeAPI.loadLibrary loads.
        assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.getPath(), "stubs/JWNativeAPI.c").inheritIO().start().waitFor());
        // The same naming rule as GenericUpdater.fetchOsArchive: os.name "Linux" with os.arch
        // "amd64" gives linux-amd64.zip.
        String os = System.getProperty("os.name").split(" ")[0] + "-" + System.getProperty("os.arch");
        zip(new File(updates, os.toLowerCase() + ".zip"), library);
        File data = new File(updates, "data.txt");
        Files.write(data.toPath(), "auxiliary data".getBytes());
        zip(new File(updates, "first.zip"), data);
        zip(new File(updates, "second.zip"), data);

        AsyncAuxDownloader.startAuxiliaryArchiveFetch("first.zip");
        AsyncAuxDownloader.blockUntilDownloaderFinishes("first.zip");
        assertEquals("auxiliary data", new String(Files.readAllBytes(new File(app, "data.txt").toPath())));
        assertTrue(JWNativeAPI.isLoaded());

        File unpackedLibrary = new File(app, library.getName());
        // Once the unpacked library is deleted, a second fetch of the OS archive, which overwrites
        // files, would bring it back; the assertion below relies on that.
        assertTrue(unpackedLibrary.delete());
        AsyncAuxDownloader.startAuxiliaryArchiveFetch("second.zip");
        AsyncAuxDownloader.blockUntilDownloaderFinishes("second.zip");
        assertFalse("the OS archive is fetched only once", unpackedLibrary.exists());

        AsyncAuxDownloader.startAuxiliaryArchiveFetch("third.zip");
        try {
            // third.zip does not exist yet, so the failure is expected to come out of the blocking
            // call as an IOException.
            AsyncAuxDownloader.blockUntilDownloaderFinishes("third.zip");
            fail("a missing archive was reported as fetched");
        } catch (IOException x) {
        }
        zip(new File(updates, "third.zip"), data);
        // The same name is started again once the archive exists, and this time the fetch is
        // expected to finish without an exception.
        AsyncAuxDownloader.startAuxiliaryArchiveFetch("third.zip");
        AsyncAuxDownloader.blockUntilDownloaderFinishes("third.zip");
    }

    @Test(expected = AsyncAuxDownloader.NoSuchDownloaderException.class)
    public void blockingOnANameNeverStartedThrows() throws Exception {
        // Blocking on a name for which no fetch was ever started is expected to throw rather than
        // return.
        AsyncAuxDownloader.blockUntilDownloaderFinishes("never-started.zip");
    }
}
