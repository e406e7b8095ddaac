/*
 * Static helpers for server traffic: sequential request ids, groups of numeric result codes, a
 * hashed encoding of values and a parser for mapping strings.
 */
package unnamed;

import java.util.Vector;

public final class ServerCodes {
    private static int nextIdCounter = 0;
    public static final String[] typeNames = {"system", "user"};
    public static final String[] folderNames = {"inbox", "outbox", "spam", "sent", "draft", "trash", "saved", "other"};

    /**
     * Synchronized so concurrent callers get distinct ids: "A0", "A1" and so on.
     */
    public static synchronized String nextId() {
        return new StringBuffer().append("A").append(nextIdCounter++).toString();
    }

    /**
     * Only codes 0, 8060 and 8061 test the text: ("12", 0) gives false, ("x", 0) gives true, and a
     * null string fails to parse and gives true. Any other code gives true.
     */
    public static final boolean isNotNumber(String s, int code) {
        switch (code) {
            case 0:
            case 8060:
            case 8061:
                try {
                    Integer.parseInt(s);
                    return false;
                } catch (Exception e) {
                    return true;
                }
            default:
                return true;
        }
    }

    public static final boolean isBusyCode(int code) {
        switch (code) {
            case 8019:
            case 8022:
            case 8023:
            case 8024:
            case 8030:
            case 8031:
            case 8032:
                return true;
        }
        return false;
    }

    public static final boolean isRetryCode(int code) {
        switch (code) {
            case 8010:
            case 8020:
            case 8021:
                return true;
        }
        return false;
    }

    public static final boolean isAuthRequired(int code) {
        return code == 8000;
    }

    public static final boolean isQuotaExceeded(int code) {
        return code == 8001;
    }

    public static final boolean isNotFound(int code) {
        return code == 8040;
    }

    public static final boolean isTimeout(int code) {
        return code == 8041;
    }

    public static final boolean isDenied(int code) {
        return code == 8050;
    }

    public static final boolean isOverLimit(int code) {
        return code == 8051;
    }

    public static final boolean isMalformed(int code) {
        return code == 8052;
    }

    public static final boolean isServerError(int code) {
        return code == 8053;
    }

    /**
     * Blank input yields an empty string; otherwise the string from EmailAccounts.md5 is
     * Base64-encoded from its bytes in the platform default charset.
     */
    public static final String encodeValue(String value) {
        if (MailTextHelper.isBlank(value)) {
            return "";
        }
        return Base64.encode(EmailAccounts.md5(value).getBytes());
    }

    /**
     * Example: " N:M=1=2,3=4" trims and lowercases to "n:m=1=2,3=4", giving [1,2] and [3,4]. Text
     * without the prefix throws IllegalArgumentException, as does an empty part such as "n:m=" or
     * a trailing comma.
     */
    public static final java.util.Vector parseMapping(String text) {
        String normalized;
        if ((normalized = text.trim().toLowerCase()).indexOf("n:m=") != 0) {
            throw new IllegalArgumentException();
        }
        Vector pairs = new java.util.Vector();
        int pos = "n:m=".length();
        int commaIndex = normalized.indexOf(",", pos);
        while (commaIndex > -1) {
            String part = normalized.substring(pos, commaIndex);
            pos = commaIndex + ",".length();
            commaIndex = normalized.indexOf(",", pos);
            pairs.addElement(parsePair(part));
        }
        pairs.addElement(parsePair(normalized.substring(pos)));
        return pairs;
    }

    /**
     * Splits at the first '='; a non-numeric half, such as "2=3" as the value, throws
     * NumberFormatException.
     */
    private static final int[] parsePair(String pair) {
        int eqIndex;
        if ((eqIndex = pair.indexOf("=")) == -1) {
            throw new IllegalArgumentException();
        }
        String key = pair.substring(0, eqIndex);
        String value = pair.substring(eqIndex + "=".length());
        int keyNum = Integer.parseInt(key);
        int valueNum = Integer.parseInt(value);
        int[] result = new int[2];
        result[0] = keyNum;
        result[1] = valueNum;
        return result;
    }
}
