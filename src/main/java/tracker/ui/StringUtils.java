package tracker.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class StringUtils {
    /**
     * Matching is exact and case-sensitive, so "uwm" gets title-cased instead of kept.
     */
    private static final Set<String> abbreviations = new HashSet<String>(
            Arrays.asList("UWM", "MLK", "KK", "V.A.", "MCTS", "MATC", "MIAD", "MPS"));
    /**
     * A letter right after '(' or ')' is capitalized too, so "(north)" becomes "(North)".
     */
    private static final char[] separators = new char[]{'(', ')', ' '};

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex chars, so {0x0A, (byte) 0xFF} gives "0AFF". An empty
     * array gives "".
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF keeps bytes above 0x7F from producing a negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Appends the input string to the provided StringBuilder in title case: the first character of
     * every word is converted to title case, all other characters are appended unchanged.
     *
     * @param str        converted String.
     * @param delimiters Optional array of delimiters used to separate words in str. If this
     *                   parameter is null, then the Character.isWhitespace() is used to separate words
     *                   instead.
     * @param buffer     StringBuilder object that this method will append to. Nothing is appended
     *                   if it is null.
     */
    private static void appendTitleCase(String str, char[] delimiters, StringBuilder buffer) {
        // A null or empty str, or a null buffer, appends nothing.
        if (str == null || str.length() == 0 || buffer == null) return;

        boolean capitalizeNext = true;
        final int strLength = str.length();
        final int delimiterLength = (delimiters != null) ? delimiters.length : 0;

        for (int i = 0; i < strLength; i++) {
            char ch = str.charAt(i);

            boolean isDelim = false;

            if (delimiters != null) {
                for (int j = 0; j < delimiterLength; j++) {
                    if (ch == delimiters[j]) {
                        isDelim = true;
                        break;
                    }
                }
            } else {
                isDelim = Character.isWhitespace(ch);
            }

            if(isDelim) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if(capitalizeNext) {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
    }

    /**
     * Converts a String to title case with some specific rules: known abbreviations are kept as
     * they are and words starting with a digit are lowercased.
     *
     * @param input String that needs to be converted to title case.
     * @return Title cased String.
     */
    public static String toTitleCase(String input){
        if (isAbbreviation(input)) {
            return input;
        }

        // The split is on single spaces only. Runs of spaces produce empty pieces that are
        // skipped. Tabs stay inside words.
        String[] words = input.split(" ");
        StringBuilder wordBuffer = new StringBuilder();
        // Lowercasing uses the default locale, so results can differ between device locales.
        Locale defaultLocale = Locale.getDefault();

        for (String word : words) {
            if(word.length() > 0){
                if (isAbbreviation(word)) {
                    wordBuffer.append(word).append(" ");
                } else if(Character.isDigit(word.charAt(0))) {
                    wordBuffer.append(word.toLowerCase(defaultLocale)).append(" ");
                } else {
                    // The word is lowercased before capitalizing, so "WISCONSIN" becomes
                    // "Wisconsin".
                    String processedWord = word.toLowerCase(defaultLocale);
                    appendTitleCase(processedWord, separators, wordBuffer);
                    wordBuffer.append(" ");
                }
            }
        }

        // trim drops the space appended after the last word.
        return wordBuffer.toString().trim();
    }

    private static boolean isAbbreviation(String input) {
        return abbreviations.contains(input);
    }

    public static boolean isEmpty(String input) {
        return input == null || "".equals(input);
    }

    public static String sha1Hex(byte[] buffer) {
        String retVal = null;

        try {
            // Any failure leaves the result null, so callers must handle a null return.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(buffer, 0, buffer.length);
            retVal = toHex(md.digest());
        } catch (Exception e) {
        }

        return retVal;
    }

    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int len;

        // Copies until end of stream. Neither stream is flushed or closed here.
        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
    }

    public static String readText(InputStream stream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024 * 8];
        int len;

        while ((len = stream.read(buf, 0, buf.length)) != -1) {
            byteArrayOutputStream.write(buf, 0, len);
        }

        // The whole stream is held in memory and then decoded as UTF-8.
        return byteArrayOutputStream.toString("UTF-8");
    }
}
