/*
 * Parses text or falls back to a default: bad or null text gives the int default, an empty string
 * gives the string default, and a null Float gives the float default.
 */
package unnamed;

public class Values {

    public static int orDefault(String value, int defaultValue) {
        try {
            // The text is trimmed first, so " 42 " gives 42; null fails on trim and also returns
            // the default.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String orDefault(String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static float orDefault(Float value, float defaultValue) {
        return value == null ? defaultValue : value;
    }
}
