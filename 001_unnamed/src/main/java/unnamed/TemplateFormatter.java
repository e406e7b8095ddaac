/*
 * Replaces two-character placeholders in a template with positional values, and sends arrays whose
 * first item is an ImapClientMsg to ImapClientMsg.renderMessage for byte output, returning null
 * otherwise. format scans each '%', resolves the sequence through indexOfKey into the values
 * array, and copies unresolved sequences literally.
 */
package unnamed;

public class TemplateFormatter {
    /**
     * a key's position is its value index: "%1" is 0, "%a" is 9, "%]" is 36.
     */
    private static final String[] PLACEHOLDERS = new String[]{"%1", "%2", "%3", "%4", "%5", "%6", "%7", "%8", "%9", "%a", "%b", "%c", "%d", "%e", "%f", "%g", "%h", "%i", "%j", "%k", "%l", "%m", "%n", "%o", "%p", "%q", "%r", "%s", "%t", "%u", "%v", "%w", "%x", "%y", "%z", "%[", "%]"};

    public static byte[] convertToBytes(TemplateFormatter[] items, short type) {
        if (items[0] instanceof ImapClientMsg) {
            return ImapClientMsg.renderMessage((ImapClientMsg[]) items, type);
        }
        return null;
    }

    public static String format(String template, String[] values) {
        // with no values the template comes back untouched, so "%%" is not collapsed either.
        if (values == null || values.length <= 0) {
            return template;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        int pct = template.indexOf('%');
        // a '%' in the last position has no key after it and is copied as is
        if (pct + 2 > template.length()) {
            pct = -1;
        }
        while (pct != -1) {
            sb.append(template.substring(pos, pct));
            String seq = template.substring(pct, pct + 2);
            String replacement = null;
            if ("%%".equals(seq)) {
                replacement = "%";
            } else {
                int idx = indexOfKey(seq, PLACEHOLDERS);
                // keys beyond the supplied values stay literal: "Hi %2" with one value gives "Hi
                // %2".
                if (idx >= 0 && idx < values.length) {
                    replacement = values[idx];
                }
            }
            if (replacement != null) {
                sb.append(replacement);
                pos = pct + 2;
            } else {
                sb.append('%');
                // only the '%' is consumed, so the next character is copied as ordinary text.
                pos = pct + 1;
            }
            pct = template.indexOf('%', pos);
            if (pct + 2 > template.length()) {
                pct = -1;
            }
        }
        if (pos < template.length()) {
            sb.append(template.substring(pos));
        }
        return sb.toString();
    }

    private static int indexOfKey(String s, String[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }
}
