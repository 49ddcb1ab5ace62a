/*
 * Masks secrets before text or structured values are logged. Strings are scanned with two
 * patterns. Maps, lists and arrays are copied recursively, and a map entry whose key looks
 * sensitive has its whole value replaced.
 */
package app.network;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class LogRedactor {
    public static final String REDACTED_VALUE = "[REDACTED]";
    /**
     * Matches a secret-looking key, a colon or equals sign, and the value up to whitespace, a
     * comma, a closing brace or an ampersand, so "token=abc&x=1" becomes "token=[REDACTED]&x=1".
     */
    public static final Pattern SECRET_VALUE_PATTERN = Pattern.compile(
            "(?i)(api[-_ ]?key|authorization|bearer|access[-_ ]?token|refresh[-_ ]?token|token|password|otp|signature|hardware[-_ ]?hash|device[-_ ]?hash)\\s*[:=]\\s*[^\\s,}&]+"
    );
    /**
     * Keeps the quoted key and both quotes around the value, so {"otp":"1234"} becomes
     * {"otp":"[REDACTED]"} and stays well formed.
     */
    public static final Pattern JSON_SECRET_PATTERN = Pattern.compile(
            "(?i)(\"(?:api[-_ ]?key|authorization|access[-_ ]?token|refresh[-_ ]?token|token|password|otp|signature|hardware[-_ ]?hash|device[-_ ]?hash|device[-_ ]?id)\"\\s*:\\s*\")([^\"]*)(\")"
    );

    /**
     * Arrays come back as Lists; values other than maps, lists, arrays and strings are returned
     * unchanged.
     */
    public static Object redactValue(Object value) {
        if (value instanceof Map) {
            return redactMap((Map<?, ?>) value);
        }
        if (value instanceof List) {
            return redactList((List<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            return redactArray(value);
        }
        return value instanceof String ? redactText((String) value) : value;
    }

    public static Map<String, Object> redactMap(Map<?, ?> source) {
        Map<String, Object> redacted = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            // Keys are turned into strings with String.valueOf, so a null key becomes "null" and
            // the result map always has String keys.
            String key = String.valueOf(entry.getKey());
            redacted.put(key, isSensitiveKey(key) ? REDACTED_VALUE : redactValue(entry.getValue()));
        }
        return redacted;
    }

    public static List<Object> redactList(List<?> source) {
        List<Object> redacted = new ArrayList<>(source.size());
        for (Object item : source) {
            redacted.add(redactValue(item));
        }
        return redacted;
    }

    public static List<Object> redactArray(Object source) {
        int length = Array.getLength(source);
        List<Object> redacted = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            redacted.add(redactValue(Array.get(source, i)));
        }
        return redacted;
    }

    public static String redactText(String value) {
        // The JSON pattern runs first; the second pattern then rewrites key and value pairs with
        // "=", so "password: x" becomes "password=[REDACTED]".
        String redacted = JSON_SECRET_PATTERN.matcher(value).replaceAll("$1" + REDACTED_VALUE + "$3");
        return SECRET_VALUE_PATTERN.matcher(redacted).replaceAll("$1=" + REDACTED_VALUE);
    }

    public static boolean isSensitiveKey(String key) {
        // Case and punctuation are dropped before matching, so "X-API_Key" becomes "xapikey" and
        // matches apikey; the contains checks also match longer keys such as "xsignatureversion".
        String normalized = key.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        return normalized.contains("apikey")
                || normalized.equals("authorization")
                || normalized.contains("bearer")
                || normalized.contains("accesstoken")
                || normalized.contains("refreshtoken")
                || normalized.contains("token")
                || normalized.contains("password")
                || normalized.equals("pass")
                || normalized.contains("otp")
                || normalized.contains("signature")
                || normalized.contains("hardwarehash")
                || normalized.contains("devicehash")
                || normalized.equals("deviceid");
    }
}
