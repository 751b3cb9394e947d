/*
 * Checks that DurationParser.parse adds up compact unit parts and ignores case and outer spaces,
 * and that it throws IllegalArgumentException for empty, zero, unknown-unit, inner-space,
 * unit-less, overflowing or negative input.
 */
package dev.lily.lilsdeferred.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class DurationParserTest {

    @Test
    void parsesCompactDurationsAndRejectsTheRest() {
        assertEquals(Duration.ofMinutes(90), DurationParser.parse("1h30m"));
        // A week counts as seven days here: 1w plus 1d gives eight days, and 5s adds five seconds.
        assertEquals(Duration.ofDays(8).plusSeconds(5), DurationParser.parse("1w1d5s"));
        assertEquals(Duration.ofHours(2), DurationParser.parse(" 2H "));

        for (String invalid : new String[] {"", "0s", "0h0m", "5x", "abc", "10m5", "1h x30m", "1h 30m",
                "99999999999999999999s", "9223372036854775807w", "-5s"}) {
            assertThrows(IllegalArgumentException.class, () -> DurationParser.parse(invalid), invalid);
        }
    }
}
