/*
 * Finds one key's value in the part of a line after its '?', splitting at '&'.
 */
package unnamed;

/**
 * Reads values from lines such as "2003?p=1&m=...".
 */
public class QueryParser {
    /**
     * The value of key, or null when the line does not hold it. A trailing line break is not
     * part of the value.
     */
    public static String getParam(final String data, final String key) {
        // A leading '&' lets the first key match the same "&key=" pattern as the others. A line
        // without '?' is searched whole.
        String query = "&" + data.substring(data.indexOf('?') + 1).trim();
        final int at = query.indexOf("&" + key + "=");
        if (at < 0) {
            return null;
        }
        // For "place?r=1&s=1&m=0" and key "s", the query is "&r=1&s=1&m=0": at is 4, start is 7
        // and end is 8, giving "1".
        final int start = at + key.length() + 2;
        int end = query.indexOf('&', start);
        if (end < 0) {
            end = query.length();
        }
        return query.substring(start, end);
    }
}
