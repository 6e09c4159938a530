/*
 * Serves classpath resources and language texts by numeric id. Binary ids become resource names by
 * dropping the top bit, and the file is read whole into a byte array. That array can be returned
 * as is, wrapped in a stream that release later closes, or decoded as an image. Texts are loaded
 * once from the chosen language's file and split on newlines into an array indexed by text id;
 * formatText substitutes numbered markers into one of them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resources by number: id 0x80000000 + n is the file named n, read whole. Texts come from the
 * file of the chosen language, line n holding text n.
 */
public final class DataTable {

    private static final String[] LANGUAGES = { "en" };

    /**
     * Stays null until the first getText; after that later changes to setting 2 are not picked up.
     */
    private static String[] texts;
    /**
     * Only the most recently opened stream is kept, so release closes that one alone.
     */
    private static DataInputStream current;

    public static String[] getLanguages() {
        return LANGUAGES;
    }

    public static byte[] getBytes(int id) {
        // The top bit is masked off, so 0x80000075 reads "/117"; an id without the top bit names
        // the same file.
        return read("/" + (id & 0x7fffffff));
    }

    public static DataInputStream openStream(int id) {
        current = new DataInputStream(new ByteArrayInputStream(getBytes(id)));
        return current;
    }

    public static Image loadImage(int id) {
        byte[] data = getBytes(id);
        // The bytes must form an image format the platform can decode, or createImage throws.
        return Image.createImage(data, 0, data.length);
    }

    public static void release() {
        if (current != null) {
            try {
                current.close();
            } catch (Exception e) {
            }
            // Cleared whether or not close failed, so a second release does nothing.
            current = null;
        }
    }

    public static String getText(int id) {
        if (texts == null) {
            try {
                // The language index picks the file name; with one entry in LANGUAGES, any setting
                // but 0 throws, and that is rethrown below.
                String all = new String(read("/" + LANGUAGES[Platform.getSetting(2)] + ".txt"), "UTF-8");
                Vector lines = new Vector();
                int start = 0;
                // Only lines ended by '\n' are kept, so "a\nb" yields just {"a"}, and a '\r'
                // before the newline stays in the line.
                for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
                    lines.addElement(all.substring(start, end));
                }
                texts = new String[lines.size()];
                lines.copyInto(texts);
            } catch (Exception e) {
                // texts stays null on failure, so the next call tries again.
                throw new RuntimeException(e.toString());
            }
        }
        // An id past the last complete line throws ArrayIndexOutOfBoundsException.
        return texts[id];
    }

    /**
     * Text id with each marker %i replaced by args[i].
     */
    public static String formatText(int id, String[] args) {
        String text = getText(id);
        for (int i = 0; i < args.length; i++) {
            String marker = "%" + i;
            // Only the first occurrence of each marker is replaced, and "%1" also matches the
            // start of "%10".
            int at = text.indexOf(marker);
            if (at != -1) {
                // For text "a %0 b" and {"x"}, at is 2, giving "a " + "x" + " b".
                text = text.substring(0, at) + args[i] + text.substring(at + marker.length());
            }
        }
        return text;
    }

    private static byte[] read(String name) {
        InputStream is = DataTable.class.getResourceAsStream(name);
        if (is == null) {
            throw new RuntimeException("missing resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read reports -1.
            for (int n; (n = is.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            is.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Read failures become unchecked exceptions carrying the original exception's text.
            throw new RuntimeException(e.toString());
        }
    }
}
