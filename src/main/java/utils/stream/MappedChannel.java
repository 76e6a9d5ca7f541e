package utils.stream;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * A two-way channel between two processes over two memory-mapped files: each side writes to its
 * own file and reads the other's. A file starts with its writer's state (0 not open, 1 open, 2
 * closed) and the end of the data written so far; each message follows as its length and bytes.
 */
public class MappedChannel {

    private static final int SIZE = 1 << 16;
    private static final int OPEN = 1, CLOSED = 2, DATA = 8;

    private final MappedByteBuffer out;
    private final MappedByteBuffer in;
    private int readPosition = DATA;

    private MappedChannel(File outFile, File inFile) throws IOException {
        out = map(outFile);
        in = map(inFile);
        out.putInt(4, DATA);
        out.putInt(0, OPEN);
    }

    private static MappedByteBuffer map(File file) throws IOException {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            return channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
        }
    }

    /** Waits until the client has opened its side, or throws once the timeout has passed. */
    public static MappedChannel openAsServer(File serverFile, File clientFile, long timeoutMillis) throws IOException {
        MappedChannel channel = new MappedChannel(serverFile, clientFile);
        long end = System.currentTimeMillis() + timeoutMillis;
        while (channel.in.getInt(0) == 0) {
            if (System.currentTimeMillis() > end) {
                throw new IOException("No client opened the channel within " + timeoutMillis + " ms");
            }
            pause();
        }
        return channel;
    }

    public static MappedChannel openAsClient(File serverFile, File clientFile) throws IOException {
        return new MappedChannel(clientFile, serverFile);
    }

    public synchronized void write(byte[] message) throws IOException {
        int end = out.getInt(4);
        if (end + 4 + message.length > SIZE) {
            throw new IOException("Channel full");
        }
        out.putInt(end, message.length);
        out.put(end + 4, message);
        out.putInt(4, end + 4 + message.length);
    }

    /** Blocks for the next message; null once the other side has closed and all is read. */
    public byte[] read() throws IOException {
        while (true) {
            // The state is read before the data, so a close seen here follows every message.
            int state = in.getInt(0);
            if (in.getInt(4) > readPosition) {
                byte[] message = new byte[in.getInt(readPosition)];
                in.get(readPosition + 4, message);
                readPosition += 4 + message.length;
                return message;
            }
            if (state == CLOSED) {
                return null;
            }
            pause();
        }
    }

    public void close() {
        out.putInt(0, CLOSED);
        out.force();
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(20);
        } catch (InterruptedException x) {
            throw new IOException(x);
        }
    }
}
