/*
 * Converts between the fields and the byte form in both directions, so bytes from toBytes rebuild
 * an equal message through the byte-array constructor.
 */
package utils.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A typed message carrying strings, as bytes: type, count, then each string in modified UTF-8. */
public class Message {

    private final int type;
    private final String[] strings;

    public Message(int type, String... strings) {
        this.type = type;
        // The array is stored as passed, without a copy.
        this.strings = strings;
    }

    public Message(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        type = in.readInt();
        // The count read first sizes the array; a negative count throws
        // NegativeArraySizeException.
        strings = new String[in.readInt()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = in.readUTF();
        }
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(type);
        out.writeInt(strings.length);
        for (String s : strings) {
            // writeUTF throws UTFDataFormatException when a string encodes to more than 65535
            // bytes, and NullPointerException on a null string.
            out.writeUTF(s);
        }
        return bytes.toByteArray();
    }

    public int getType() {
        return type;
    }

    public String getAsString(int index) {
        return strings[index];
    }
}
