/*
 * Runs archive downloads on background threads and lets callers wait for them to end.
 * startAuxiliaryArchiveFetch keeps one download thread per archive name in a shared list, and may
 * also start the OS archive download. That download fetches the OS archive into the app folder and
 * then loads the native library. The list and the OS downloader are read and changed only under
 * one static lock, and each thread notifies every waiter on that lock when it ends.
 * blockUntilDownloaderFinishes waits first for the named archive and then for the OS download, and
 * rethrows either failure as an IOException.
 */
package dortanix;

import java.io.IOException;
import java.util.LinkedList;

import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWSystem;
import dortanix.updater.GenericUpdater;

public class AsyncAuxDownloader {

    /**
     * Guards the list and osArchiveDownloader, and is the monitor that waiters block on and that
     * every finishing thread notifies.
     */
    private static final Object LOCK = new Object();
    /**
     * Entries are removed only when a fetch replaces a failed one, so a second fetch for a running
     * or finished archive starts nothing, and blocking on a finished one returns at once.
     */
    private static LinkedList<AbstractAuxDownloader> downloaders = new LinkedList<>();
    /**
     * Stays null until startOSArchiveFetch runs while the native API is not loaded; it is replaced
     * only after a failure.
     */
    private static OSArchiveDownloader osArchiveDownloader;

    /**
     * A null name is ignored.
     */
    public static void startAuxiliaryArchiveFetch( String auxiliaryArchiveName ) {
        if (auxiliaryArchiveName == null) {
            return;
        }
        synchronized (LOCK) {
            AbstractAuxDownloader existingDownloader = getDownloaderFor(auxiliaryArchiveName);
            if (existingDownloader == null || existingDownloader.error != null) {
                // When there is no entry, remove(null) changes nothing, because the list never
                // holds nulls.
                downloaders.remove(existingDownloader);
                // The constructor starts the thread at once, but the thread cannot notify waiters
                // until this block releases LOCK.
                existingDownloader = new AuxiliaryDownloader(auxiliaryArchiveName);
                downloaders.add(existingDownloader);
                // Runs only when a new download was created, so a repeated call for a running or
                // finished name does not touch the OS downloader.
                startOSArchiveFetch();
            }
        }
    }

    /**
     * Does nothing once the native API is loaded, and creates a second OS downloader only when the
     * first failed.
     */
    public static void startOSArchiveFetch() {
        synchronized (LOCK) {
            if (!JWNativeAPI.isLoaded()) {
                System.out.println("[AsyncAuxDownloader] Starting OS archive downloader");
                if (osArchiveDownloader == null || osArchiveDownloader.error != null) {
                    osArchiveDownloader = new OSArchiveDownloader();
                }
            }
        }
    }

    public static class NoSuchDownloaderException extends Exception {

        private NoSuchDownloaderException(String msg) {
            super(msg);
        }
    }

    /**
     * A null name returns without waiting. The name must already have been passed to
     * startAuxiliaryArchiveFetch, otherwise this throws. A failed download throws an IOException.
     */
    public static void blockUntilDownloaderFinishes( String auxiliaryArchiveName ) throws NoSuchDownloaderException, IOException {
        if (auxiliaryArchiveName == null) {
            return;
        }
        synchronized (LOCK) {
            AbstractAuxDownloader existingDownloader = getDownloaderFor(auxiliaryArchiveName);
            if (existingDownloader == null) {
                throw new NoSuchDownloaderException("No downloader for '" + auxiliaryArchiveName + "' found");
            }
            // wait releases LOCK so worker threads can take it to notify. The loop checks again
            // after each wake because notifyAll fires when any download ends. Interrupts are
            // swallowed, so waiting goes on until this thread finishes.
            while (!existingDownloader.finished) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                }
            }
            if (existingDownloader.error != null) {
                throw new IOException("Download of '" + auxiliaryArchiveName + "' failed", existingDownloader.error);
            }
            // Null when the native API was already loaded before any fetch, so only the named
            // archive is waited for.
            if (osArchiveDownloader != null) {
                System.out.println("[AsyncAuxDownloader] Waiting for OS archive downloader to complete");
                while (!osArchiveDownloader.finished) {
                    try {
                        LOCK.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (osArchiveDownloader.error != null) {
                    throw new IOException("OS archive download failed", osArchiveDownloader.error);
                }
            }
        }
    }

    /**
     * Callers hold LOCK. The search is linear and matches exact names on AuxiliaryDownloader
     * entries only. startAuxiliaryArchiveFetch removes a failed entry before adding a new one, so
     * there is at most one entry per name.
     */
    private static AbstractAuxDownloader getDownloaderFor( String auxiliaryArchiveName ) {
        for (AbstractAuxDownloader downloader : downloaders) {
            if (downloader instanceof AuxiliaryDownloader
                    && ((AuxiliaryDownloader) downloader).auxiliaryArchiveName.equals(auxiliaryArchiveName)) {
                return downloader;
            }
        }
        return null;
    }

    /**
     * Subclasses supply doWork. The worker thread writes error and finished, and waiters read them
     * under LOCK.
     */
    abstract static class AbstractAuxDownloader extends Thread {

        protected Throwable error = null;
        protected boolean finished = false;

        protected abstract void doWork() throws Exception;

        public AbstractAuxDownloader( String name ) {
            super(name);
        }

        @Override
        public void run() {
            try {
                doWork();
            } catch (Throwable ex) {
                // Any Throwable is kept, Errors included, so a waiter never blocks forever on a
                // thread that died.
                error = ex;
                ex.printStackTrace();
            } finally {
                // Set in finally so waiters are released even when doWork throws; the failure is
                // printed and kept in error, which blocking callers throw.
                finished = true;
                synchronized (LOCK) {
                    LOCK.notifyAll();
                }
            }
        }
    }

    static final class OSArchiveDownloader extends AbstractAuxDownloader {

        /**
         * Starts itself from the constructor, so creating the object is enough to begin the
         * download.
         */
        public OSArchiveDownloader() {
            super("OSArchiveDownloader");
            start();
        }

        @Override
        protected void doWork() throws Exception {
            // Checked again on the worker thread; if the library is already loaded, the thread
            // ends at once with no error.
            if (!JWNativeAPI.isLoaded()) {
                GenericUpdater.fetchOsArchive(JWSystem.getAppFolder());
                JWNativeAPI.loadLibrary();
            }
        }
    }

    static final class AuxiliaryDownloader extends AbstractAuxDownloader {

        private final String auxiliaryArchiveName;

        public AuxiliaryDownloader( String auxiliaryArchiveName ) {
            super("AuxiliaryDownloader-" + auxiliaryArchiveName);
            this.auxiliaryArchiveName = auxiliaryArchiveName;
            start();
        }

        @Override
        protected void doWork() throws Exception {
            GenericUpdater.fetchAuxiliaryArchive(auxiliaryArchiveName, false);
        }
    }
}
