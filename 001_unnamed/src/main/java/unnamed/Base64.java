package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base64 (RFC 2045 alphabet, '=' padding): SMTP AUTH LOGIN, encoded header words, stored digests.
 */
public final class Base64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            sb.append(ALPHABET.charAt(n >> 18 & 63)).append(ALPHABET.charAt(n >> 12 & 63));
            sb.append(i + 1 < data.length ? ALPHABET.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /** Skips characters outside the alphabet (line breaks); stops at the padding. */
    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') break;
            int v = ALPHABET.indexOf(c);
            if (v < 0) continue;
            bits = bits << 6 | v;
            if (++count == 4) {
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                bits = 0;
                count = 0;
            }
        }
        if (count == 2) {
            out.write(bits >> 4);
        } else if (count == 3) {
            out.write(bits >> 10);
            out.write(bits >> 2);
        }
        return out.toByteArray();
    }
}
