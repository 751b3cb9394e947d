/*
 * Turns compact text like 1h30m into a Duration by summing number-unit pairs matched left to
 * right. Gaps, leftover text, zero totals and overflow all throw IllegalArgumentException.
 */
package dev.lily.lilsdeferred.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Parses compact durations such as `30s`, `10m`, `2h`, `1d` and `1h30m`.
public final class DurationParser {
    private static final Pattern PART_PATTERN = Pattern.compile("(\\d+)([smhdw])");

    private DurationParser() {
    }

    /// Parses a compact duration string.
    ///
    /// @param input duration text
    /// @return parsed duration
    public static Duration parse(String input) {
        if (input == null || input.isBlank()) {
            throw new IllegalArgumentException("Duration cannot be empty.");
        }

        String value = input.trim().toLowerCase(Locale.ROOT);
        Matcher matcher = PART_PATTERN.matcher(value);

        long totalSeconds = 0;
        int position = 0;

        while (matcher.find()) {
            // Each match must start where the previous one ended, so a skipped character fails;
            // for example, 1h 30m fails at the space.
            if (matcher.start() != position) {
                throw invalidDuration();
            }

            long amount;
            try {
                // The digits can exceed the long range, and parseLong reports that as a
                // NumberFormatException.
                amount = Long.parseLong(matcher.group(1));
            } catch (NumberFormatException exception) {
                throw invalidDuration();
            }

            long multiplier = switch (matcher.group(2)) {
                case "s" -> 1L;
                case "m" -> 60L;
                case "h" -> 3_600L;
                case "d" -> 86_400L;
                case "w" -> 604_800L;
                default -> throw invalidDuration();
            };

            try {
                // Exact arithmetic turns overflow into an error instead of wrapping; 1h30m gives
                // 3600 + 1800 = 5400 seconds.
                totalSeconds = Math.addExact(totalSeconds, Math.multiplyExact(amount, multiplier));
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException("Duration is too large.");
            }

            position = matcher.end();
        }

        // Rejects unmatched trailing text, input with no match at all, and a zero total such as
        // 0s.
        if (position != value.length() || totalSeconds <= 0) {
            throw invalidDuration();
        }

        return Duration.ofSeconds(totalSeconds);
    }

    private static IllegalArgumentException invalidDuration() {
        return new IllegalArgumentException("Invalid duration. Examples: 30s, 10m, 2h, 1d, 1h30m.");
    }
}
