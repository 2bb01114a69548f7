/*
 * Stand-in for the de.ei.commons library, which no package registry serves: helpers to load values
 * from the text dumps of database objects.
 */
package de.ei.commons.util;

import de.ei.commons.exception.LoadException;

public class DumpTools {

    private DumpTools() {
    }

    /**
     * @param s A dumped Long; "null" or "" stand for null
     * @return The value, or null
     * @throws LoadException if s is not a number
     */
    public static Long toLong(String s) throws LoadException {
        if (s == null || s.isEmpty() || "null".equals(s)) {
            return null;
        }
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            throw new LoadException("not a long value: '" + s + "'", e);
        }
    }
}
