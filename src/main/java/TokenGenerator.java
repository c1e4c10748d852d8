/*
 * Builds a token from a payload and the current local date and time, then hides it with a key.
 * createToken joins the payload, a '|' and a fixed-width timestamp, XORs the text with the
 * repeating key, writes each result as two hex digits, and Base64-encodes the hex text. The
 * helpers keep no state, so tokens change from one second to the next.
 */
import java.util.Calendar;

public final class TokenGenerator {
    /**
     * Uses the standard Base64 alphabet with 4 output bytes per started group of 3 input bytes;
     * for example, 5 bytes give 8 output bytes, the last of them '='.
     */
    private static byte[] base64Encode(byte[] data) {
        byte[] out = new byte[data.length / 3 * 4 + (data.length % 3 > 0 ? 4 : 0)];
        byte[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
        int in = 0, op = 0;
        try {
            while (in < data.length) {
                // The masks remove the sign extension that Java applies to negative bytes before
                // they are packed into the 24-bit group.
                int triple = data[in++] << 16 & 0xFF0000;
                if (in < data.length) {
                    triple |= data[in++] << 8 & 0xFF00;
                }
                if (in < data.length) {
                    triple |= data[in++] & 0xFF;
                }
                out[op] = alphabet[triple >>> 18 & 0x3F];
                out[op + 1] = alphabet[triple >>> 12 & 0x3F];
                out[op + 2] = alphabet[triple >>> 6 & 0x3F];
                out[op + 3] = alphabet[triple & 0x3F];
                op += 4;
            }
        } catch (RuntimeException ex) { throw ex; }
        // A final group of 1 byte ends in two '=' and a group of 2 bytes ends in one, overwriting
        // the padding characters already written.
        if (data.length % 3 == 1) {
            int last = out.length - 1;
            out[out.length - 2] = '=';
            out[last] = '=';
        } else if (data.length % 3 == 2) {
            out[out.length - 1] = '=';
        }
        return out;
    }

    // XORs the text with the repeating key and writes each result as two hex digits.
    private static String xorHex(final String key, String text) {
        final int keyLast = key.length() - 1;
        // Starting at -1 makes the first character use key position 0; after the last key
        // character it wraps back to 0.
        int keyPos = -1;
        String hex;
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (keyPos < keyLast) {
                keyPos++;
            } else {
                keyPos = 0;
            }
            final char k = key.charAt(keyPos);
            // The "00" prefix together with the last-two-characters cut always gives two digits;
            // for example, 0x5 gives "005", which becomes "05".
            hex = "00"+Integer.toHexString(c ^ k);
            buffer.append(hex.substring(hex.length() - 2));
        }
        return buffer.toString();
    }

    public static final String createToken(String payload, String key) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);

        StringBuffer buffer = new StringBuffer();
        buffer.append(payload);
        buffer.append('|');
        // The timestamp is the year followed by two-digit month, day, hour, minute and second, so
        // each text character becomes two hex digits.
        buffer.append(year);
        buffer.append(monthCode(calendar.get(Calendar.MONTH)));
        buffer.append(padLeft(calendar.get(Calendar.DAY_OF_MONTH), 2));
        buffer.append(padLeft(calendar.get(Calendar.HOUR_OF_DAY), 2));
        buffer.append(padLeft(calendar.get(Calendar.MINUTE), 2));
        buffer.append(padLeft(calendar.get(Calendar.SECOND), 2));

        String hex = xorHex(key, buffer.toString());
        return new String(base64Encode(hex.getBytes()));
    }

    /**
     * Calendar months start at 0, so each maps to the two-digit number one higher, from "01" to
     * "12".
     */
    private static final String monthCode(int month) {
        switch (month) {
        case Calendar.JANUARY: return "01";
        case Calendar.FEBRUARY: return "02";
        case Calendar.MARCH: return "03";
        case Calendar.APRIL: return "04";
        case Calendar.MAY: return "05";
        case Calendar.JUNE: return "06";
        case Calendar.JULY: return "07";
        case Calendar.AUGUST: return "08";
        case Calendar.SEPTEMBER: return "09";
        case Calendar.OCTOBER: return "10";
        case Calendar.NOVEMBER: return "11";
        case Calendar.DECEMBER: return "12";
        default: return "";
        }
    }

    /**
     * Adds zeros on the left up to width; for example, 7 with width 2 gives "07", and longer
     * values come back unchanged.
     */
    private static final String padLeft(int value, int width) {
        String text = String.valueOf(value);
        while (text.length() < width) {
            text = "0" + text;
        }
        return text;
    }
}
