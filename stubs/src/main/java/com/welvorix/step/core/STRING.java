// Replacement of the maker's STEP model (not available): holds only what the loader calls.
package com.welvorix.step.core;

/**
 * A STEP STRING value, kept as written in the file (between the quotes).
 */
public class STRING {

    /** The value as written in the file, with STEP's escapes. */
    public String value;

    /**
     * Returns the value with STEP's escapes resolved: '' for a quote, \\ for a backslash,
     * \S\c, \X\hh, \X2\...\X0\ and \X4\...\X0\.
     */
    public String getDecodedValue() {
        StringBuilder sb = new StringBuilder();
        String s = value;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                sb.append('\'');
                i += 2;
            }
            else if (c == '\\' && s.startsWith("\\\\", i)) {
                sb.append('\\');
                i += 2;
            }
            else if (c == '\\' && s.startsWith("\\S\\", i) && i + 3 < s.length()) {
                sb.append((char) (s.charAt(i + 3) + 128));
                i += 4;
            }
            else if (c == '\\' && s.startsWith("\\X\\", i) && i + 5 <= s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 3, i + 5), 16));
                i += 5;
            }
            else if (c == '\\' && (s.startsWith("\\X2\\", i) || s.startsWith("\\X4\\", i))) {
                int digits = s.charAt(i + 2) == '2' ? 4 : 8;
                int end = s.indexOf("\\X0\\", i + 4);
                if (end < 0) end = s.length();
                for (int j = i + 4; j + digits <= end; j += digits) {
                    sb.appendCodePoint(Integer.parseInt(s.substring(j, j + digits), 16));
                }
                i = end + 4;
            }
            else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return getDecodedValue();
    }
}
