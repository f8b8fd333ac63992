package network;

import java.util.Locale;

/**
 * Short counts for the profile header: 950, 12.3K, 4.5M, 1.2B.
 */
public final class CountFormatter {
    private CountFormatter() {
    }

    public static CharSequence format(Long count) {
        long value = count == null ? 0 : count;
        if (value < 1000) {
            return String.valueOf(value);
        }
        String[] units = {"K", "M", "B"};
        double scaled = value;
        int unit = -1;
        while (scaled >= 1000 && unit < units.length - 1) {
            scaled /= 1000;
            unit++;
        }
        String text = String.format(Locale.US, "%.1f", Math.floor(scaled * 10) / 10);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + units[unit];
    }
}
