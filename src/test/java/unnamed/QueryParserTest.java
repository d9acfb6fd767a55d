/*
 * Checks that QueryParser.getParam matches whole keys (m skips mm), drops the line's trailing
 * newline from the last value, and returns null for a missing key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QueryParserTest {
    @Test
    public void readsWholeValuesByTheirKey() {
        final String line = "2003?p=12&mm=x&m=0123\n";
        assertEquals("12", QueryParser.getParam(line, "p"));
        assertEquals("0123", QueryParser.getParam(line, "m"));
        assertEquals("x", QueryParser.getParam(line, "mm"));
        assertNull(QueryParser.getParam(line, "n"));
    }
}
