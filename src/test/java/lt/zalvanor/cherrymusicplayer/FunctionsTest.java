/*
 * Checks that Functions.between and getTimeInMilliSeconds return an empty string or -1 on
 * malformed input instead of throwing.
 */
package lt.zalvanor.cherrymusicplayer;

import static org.junit.Assert.assertEquals;

import lt.zalvanor.cherrymusicplayer.Utils.Functions;

import org.junit.Test;

public class FunctionsTest {

    @Test
    public void betweenAndTimeParsingGiveEmptyOrMinusOneOnBadInput() {
        // The result runs from after the first opening marker to the last closing one, so the
        // inner markers stay in it.
        assertEquals("a]y[b", Functions.between("x[a]y[b]z", "[", "]"));
        assertEquals("", Functions.between("x a]z", "[", "]"));  // no start marker
        assertEquals("", Functions.between("x[a z", "[", "]"));  // no end marker
        assertEquals("", Functions.between("x]a[z", "[", "]"));  // end before start
        assertEquals("", Functions.between("x[]z", "[", "]"));   // nothing between
        assertEquals("", Functions.between("<tag>", "<tag>", "tag>")); // markers overlap

        // Two stamps one second apart differ by 1000 ms, so the check does not depend on the time
        // zone.
        assertEquals(1000, Functions.getTimeInMilliSeconds("2024-03-01 10:00:01") - Functions.getTimeInMilliSeconds("2024-03-01 10:00:00"));
        // The T separator does not match the expected pattern, so the result is -1.
        assertEquals(-1, Functions.getTimeInMilliSeconds("2024-03-01T10:00:00"));
        assertEquals(-1, Functions.getTimeInMilliSeconds(""));
    }
}
