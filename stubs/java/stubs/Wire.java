// Stand-in for the native engine, which cannot be had here (see the class comment).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native engine (liblasa.so and aios.bin), which cannot be had: the bus wire
 * format. A message is a list of byte parts; each part is its length in ASCII decimal, CRLF, the
 * bytes, CRLF; an empty line ends the message.
 */
final class Wire {

    private Wire() {
    }

    /**
     * Reads one message; null when the stream ends.
     */
    static List<byte[]> read(InputStream in) throws IOException {
        List<byte[]> parts = new ArrayList<byte[]>();
        for (;;) {
            String line = readLine(in);
            if (line == null) {
                return null;
            }
            if (line.isEmpty()) {
                return parts;
            }
            byte[] part = new byte[Integer.parseInt(line)];
            for (int n = 0; n < part.length; ) {
                int count = in.read(part, n, part.length - n);
                if (count < 0) {
                    return null;
                }
                n += count;
            }
            parts.add(part);
            readLine(in);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != '\n'; ) {
            if (ch < 0) {
                return null;
            }
            if (ch != '\r') {
                line.write(ch);
            }
        }
        return line.toString("US-ASCII");
    }

    static byte[] encode(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            byte[] length = (part.length + "\r\n").getBytes();
            out.write(length, 0, length.length);
            out.write(part, 0, part.length);
            out.write('\r');
            out.write('\n');
        }
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    static List<byte[]> parts(String... texts) {
        List<byte[]> parts = new ArrayList<byte[]>();
        for (String text : texts) {
            parts.add(text.getBytes());
        }
        return parts;
    }

    static String text(List<byte[]> message, int index) {
        return index < message.size() ? new String(message.get(index)) : null;
    }
}
