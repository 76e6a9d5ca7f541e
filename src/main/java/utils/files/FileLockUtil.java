package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Locks are held on behalf of the whole JVM, so they tell other processes apart, not threads.
 */
public class FileLockUtil {

    public static class LockResult {

        private final RandomAccessFile file;

        private LockResult(RandomAccessFile file) {
            this.file = file;
        }
    }

    /** A missing file is not locked. */
    public static boolean isFileCurrentlyLocked(File file) {
        if (!file.exists()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            FileLock lock = raf.getChannel().tryLock();
            if (lock == null) {
                return true;
            }
            lock.release();
            return false;
        } catch (OverlappingFileLockException x) {
            return true;
        } catch (IOException x) {
            x.printStackTrace();
            return false;
        }
    }

    /** Waits for the lock, or only tries it; null if the file cannot be opened. */
    public static LockResult sharedLockFile(File file, boolean wait) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                if (wait) {
                    raf.getChannel().lock(0, Long.MAX_VALUE, true);
                } else {
                    raf.getChannel().tryLock(0, Long.MAX_VALUE, true);
                }
            } catch (OverlappingFileLockException x) {
            }
            return new LockResult(raf);
        } catch (IOException x) {
            x.printStackTrace();
            return null;
        }
    }

    /** Closing the file releases its lock. */
    public static void releaseLock(LockResult result) {
        if (result != null) {
            try {
                result.file.close();
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
    }
}
