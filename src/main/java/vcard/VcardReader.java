/*
 * Turns a vCard stream into ContactCard objects. parse takes logical lines from unfold and walks
 * them with one open card: BEGIN starts it, FN and TEL lines fill it via decode and unescape, END
 * adds it to the result. Lines without a colon, outside a card or of other properties are skipped,
 * so malformed input yields fewer cards rather than an error.
 */
package vcard;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses every BEGIN:VCARD ... END:VCARD block of a stream. Folded lines (continued with a
 * leading space or tab) are joined, property groups ("item1.TEL") are ignored, QUOTED-PRINTABLE
 * values are decoded with their CHARSET (UTF-8 by default) and text escapes are undone. Only the
 * FN and TEL properties are kept.
 */
public final class VcardReader {

    private VcardReader() {
    }

    /**
     * The cards of one stream, in order.
     */
    public static class Cards extends ArrayList<ContactCard> {
        /**
         * The first card, or null when the stream held none.
         */
        public ContactCard first() {
            return isEmpty() ? null : get(0);
        }
    }

    public static Cards parse(InputStream in) throws IOException {
        Cards cards = new Cards();
        if (in == null) {
            return cards;
        }
        List<String> lines = unfold(in);
        ContactCard current = null;
        for (String line : lines) {
            // Splits at the first colon only, so a value such as "tel:+15551234" keeps its own
            // colon.
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1);
            // Parameters follow the name after semicolons: "TEL;TYPE=CELL" gives parts [TEL,
            // TYPE=CELL].
            String[] parts = head.split(";");
            String name = parts[0];
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                name = name.substring(dot + 1);
            }
            // Locale.ROOT keeps the upper-casing independent of the default locale, so "fn" always
            // becomes "FN".
            name = name.toUpperCase(Locale.ROOT);

            if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
                // A BEGIN inside an open card starts over, dropping what that card held so far.
                current = new ContactCard();
                continue;
            }
            if (name.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
                if (current != null) {
                    cards.add(current);
                }
                current = null;
                continue;
            }
            if (current == null) {
                continue;
            }
            if (name.equals("FN") || name.equals("TEL")) {
                String decoded = decode(parts, value);
                if (name.equals("FN")) {
                    // Only FN values are unescaped; TEL values keep any backslashes as written.
                    current.setFormattedName(unescape(decoded));
                } else {
                    String text = decoded.trim();
                    // Case-insensitive, so values "tel:+15551234" and "TEL:+15551234" both give
                    // "+15551234".
                    if (text.regionMatches(true, 0, "tel:", 0, 4)) {
                        text = text.substring(4);
                    }
                    current.addTelephone(text);
                }
            }
        }
        return cards;
    }

    /**
     * Reads the stream as UTF-8 lines and joins folded lines. A quoted-printable soft line break
     * ("=" at the end of a line) also joins the next line.
     */
    private static List<String> unfold(InputStream in) throws IOException {
        // Bytes are always read as UTF-8 here; a CHARSET parameter only applies later, to
        // quoted-printable bytes.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        String raw;
        StringBuilder current = null;
        // Whether the line built so far ends in a quoted-printable soft break and must absorb the
        // next physical line.
        boolean softBreak = false;
        while ((raw = reader.readLine()) != null) {
            // A continuation starts with one space or tab, and only that first character is
            // dropped when joining.
            boolean folded = !raw.isEmpty() && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t');
            if (current != null && (folded || softBreak)) {
                if (softBreak) {
                    // The soft break only removes the line end; the next line is kept whole.
                    current.setLength(current.length() - 1);
                    current.append(raw);
                } else {
                    current.append(raw.substring(1));
                }
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(raw);
            }
            // Recomputed after each line: the joined line must end in "=" and contain
            // QUOTED-PRINTABLE anywhere, so "FN;ENCODING=QUOTED-PRINTABLE:Ab=" absorbs the next
            // line while a plain value ending in "=" does not.
            softBreak = current.length() > 0 && current.charAt(current.length() - 1) == '='
                    && current.toString().toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE");
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Returns the value unchanged unless a parameter marks it quoted-printable; then turns =XX
     * pairs into bytes and reads them in the declared charset.
     */
    private static String decode(String[] params, String value) {
        boolean quotedPrintable = false;
        String charset = "UTF-8";
        for (int i = 1; i < params.length; i++) {
            String param = params[i].trim();
            String upper = param.toUpperCase(Locale.ROOT);
            // Accepts the bare and the ENCODING= form; the CHARSET value keeps its original case
            // for Charset.forName.
            if (upper.equals("QUOTED-PRINTABLE") || upper.equals("ENCODING=QUOTED-PRINTABLE")) {
                quotedPrintable = true;
            } else if (upper.startsWith("CHARSET=")) {
                charset = param.substring("CHARSET=".length());
            }
        }
        if (!quotedPrintable) {
            return value;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only "=" followed by two hex digits is decoded; otherwise "=" is copied literally,
            // so "=4G" stays "=4G".
            if (c == '=' && i + 2 < value.length() && isHex(value.charAt(i + 1)) && isHex(value.charAt(i + 2))) {
                // "=41" writes the single byte 0x41, and i skips past both digits.
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Literal characters are written as their UTF-8 bytes before the whole buffer is
                // decoded.
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        Charset cs;
        try {
            // An unknown or illegal charset name falls back to UTF-8 instead of failing the parse.
            cs = Charset.forName(charset);
        } catch (Exception e) {
            cs = StandardCharsets.UTF_8;
        }
        return new String(bytes.toByteArray(), cs);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /**
     * "\n" or "\N" becomes a newline and any other escaped character stands for itself, so "A\, B"
     * gives "A, B".
     */
    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A trailing backslash has nothing to escape and is kept.
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                if (n == 'n' || n == 'N') {
                    sb.append('\n');
                } else {
                    sb.append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
