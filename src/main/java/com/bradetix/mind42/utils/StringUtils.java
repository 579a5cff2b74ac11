package com.bradetix.mind42.utils;

import android.content.Context;

import com.bradetix.mind42.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.client.HttpResponseException;

/**
 * String utilities.
 */
public final class StringUtils {

    /**
     * Randomness.
     */
    private static final Random sRandom = new SecureRandom();

    /**
     * Valid charlist string for generating random strings.
     */
    private static final String CHAR_LIST = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

    /**
     * Date instance.
     */
    private static final DateFormat sDateInstance = DateFormat.getDateInstance();

    /**
     * Date helper instance.
     */
    private static final Date sDateHelper = new Date(0);

    /**
     * Generate a random CSRF token.
     *
     * @return The CSRF
     */
    public static String getCSRF() {
        // Thirty characters, each drawn from CHAR_LIST by getRandomString.
        return getRandomString(30);
    }

    /**
     * Convert the given integer color into a hex string
     * (<code>#FF00FF</code>), ignoring the alpha channel.
     *
     * @param color
     *         The color
     *
     * @return The string
     */
    public static String intColorToHexString(int color) {
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six uppercase digits. For
        // example, 0x8000FF00 gives "#00FF00". Negative ints also come out as six digits.
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Get query parameters from the given URL.
     *
     * @param url
     *         The URL
     *
     * @return Key value pairs since a query param can be given more than once
     */
    public static Map<String, List<String>> getQueryParams(String url) {
        try {
            Map<String, List<String>> params = new HashMap<String, List<String>>();
            // Only the text between the first and a second '?' is read. Without a '?', or with
            // nothing after it, the map is empty.
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    // A parameter without '=' gets the empty string as its value. An empty segment
                    // such as the one in "a=1&&b=2" adds key "" with value "".
                    String[] pair = param.split("=", 2);
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }

                    // A repeated key collects its values in order of appearance, so "a=1&a=2" maps
                    // a to [1, 2].
                    List<String> values = params.get(key);
                    if (values == null) {
                        values = new ArrayList<String>();
                        params.put(key, values);
                    }
                    values.add(value);
                }
            }

            return params;

        } catch (UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8, so this is not expected to be reached.
            throw new AssertionError(ex);
        }
    }

    /**
     * Get a random number.
     *
     * @return The random number
     */
    public static int getRandomNumber() {
        // exclude '0'
        int randomInt = sRandom.nextInt(CHAR_LIST.length());
        // nextInt gives 0..35 and the result is 0..34, so the last CHAR_LIST entry is never
        // picked. Draws of 0 and 1 both return 0.
        if (randomInt - 1 == -1) {
            return randomInt;
        } else {
            return randomInt - 1;
        }
    }

    /**
     * Generate a random string.
     *
     * @param length
     *         The string length
     *
     * @return The generated string
     */
    public static String getRandomString(int length) {
        // A length of zero or less returns the empty string.
        StringBuffer randStr = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = getRandomNumber();

            char ch = CHAR_LIST.charAt(number);

            randStr.append(ch);
        }

        return randStr.toString();
    }

    /**
     * Get the String resource for a given exception.
     *
     * @param e
     *         The exception
     *
     * @return The string resource id
     */
    public static int getHumanReadableHttpError(Throwable e) {
        // Null and any exception type not tested below keep the generic message. Status codes
        // outside 3xx, 403, 404 and 5xx keep it too.
        int stringResourceId = R.string.error_generic;
        if (e instanceof UnknownHostException) {
            stringResourceId = R.string.error_no_network;
        } else if (e instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) e).getStatusCode();
            if (statusCode >= 300 && statusCode <= 399) {
                stringResourceId = R.string.error_http_3xx;
            } else if (statusCode == 403) {
                stringResourceId = R.string.error_http_403;
            } else if (statusCode == 404) {
                stringResourceId = R.string.error_http_404;
            } else if (statusCode >= 500 && statusCode <= 599) {
                stringResourceId = R.string.error_http_5xx;
            }
        }

        return stringResourceId;
    }

    public static String getHumanReadableCollaboratorRole(Context context, String role) {
        // A null or unrecognised role keeps role_unknown.
        int stringResourceId = R.string.role_unknown;

        if ("cr".equals(role)) {
            stringResourceId = R.string.role_creator;
        } else if ("ed".equals(role)) {
            stringResourceId = R.string.role_editor;
        } else if ("vi".equals(role)) {
            stringResourceId = R.string.role_viewer;
        }

        return context.getString(stringResourceId);
    }

    public static String getHumanReadableDate(long time) {
        // Every call mutates the same static Date and DateFormat, so calls must stay on one
        // thread.
        sDateHelper.setTime(time);
        return sDateInstance.format(sDateHelper);
    }
    public static String getHumanReadableStringDate(String prefix, long time) {
        // The prefix and the date are joined by one space.
        return String.format("%s %s", prefix, StringUtils.getHumanReadableDate(time));

    }
}
