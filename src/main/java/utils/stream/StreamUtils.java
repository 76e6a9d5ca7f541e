/*
 * Reads a stream to its end, as bytes or as text.
 */
package utils.stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {

    public static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String readAllAsString(InputStream in) throws IOException {
        // Always decodes as UTF-8, whatever the platform's default charset.
        return new String(readAll(in), StandardCharsets.UTF_8);
    }
}
