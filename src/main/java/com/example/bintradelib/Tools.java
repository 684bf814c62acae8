/*
 * Static helpers shared by the library. JSON text becomes nested maps and lists whose leaf values
 * pass through parse_value, which picks Integer, Double, Boolean or String. URL query strings are
 * split into maps, and maps are joined back into encoded query strings. Maps are copied into
 * Android Bundles. Logging and scheduling wrappers post work to a Handler bound to the main
 * Looper. The static methods share no state; print and printd log under AppConfig.getFullLogTag(),
 * not under the tag field.
 */
package com.example.bintradelib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools {
    public static String tag = "APP:Bintradelib";

    /**
     * Arrays.asList returns a list backed by the given array, so Collections.reverse reverses the
     * caller's array in place. toArray then copies back into that same array, because it is
     * already large enough, so the returned array is the argument itself: {"a","b","c"} becomes
     * {"c","b","a"} for the caller as well.
     */
    public static String[] reverse_strings_list(String[] str_array) {
        List<String> strings = Arrays.asList(str_array);  // Convert the array to a list
        Collections.reverse(strings);  // Reverse the list
        str_array = strings.toArray(str_array);  // Convert the list back to a String array
        return str_array;
    }

    /**
     * Any parse failure, such as text whose top level is an array rather than an object, is logged
     * and yields an empty HashMap, so callers cannot tell bad input from "{}".
     */
    public static Map<String, Object> json_to_map(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return json_object_to_map(jsonObject);
        } catch (Exception e) {
            Log.d(tag, "json_to_map: failed to parse - " + e.getMessage());
            return new HashMap<String, Object>();
        }
    }

    /**
     * Recurses into nested objects and arrays. Scalars go through their toString into parse_value,
     * so the JSON string "5" and the number 5 both become Integer 5, and JSON null becomes the
     * String "null". An exception part-way through keeps the entries added before it.
     */
    private static Map<String, Object> json_object_to_map(JSONObject jsonObject) {
        Map<String, Object> map = new HashMap<>();
        try {
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);

                if (value instanceof JSONObject) {
                    map.put(key, json_object_to_map((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    map.put(key, json_array_to_list((JSONArray) value));
                } else {
                    map.put(key, parse_value(value.toString()));
                }
            }
        } catch (Exception e) {
            System.out.println("json_object_to_map: failed to parse - " + e.getMessage());
        }
        return map;
    }

    /**
     * Mirrors json_object_to_map for arrays: elements keep their index order, nested containers
     * recurse, and a failure keeps the elements already added.
     */
    private static List<Object> json_array_to_list(JSONArray jsonArray) {
        List<Object> list = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Object value = jsonArray.get(i);

                if (value instanceof JSONObject) {
                    list.add(json_object_to_map((JSONObject) value));
                } else if (value instanceof JSONArray) {
                    list.add(json_array_to_list((JSONArray) value));
                } else {
                    list.add(parse_value(value.toString()));
                }
            }
        } catch (Exception e) {
            Log.d(tag, "json_array_to_list: failed to parse - " + e.getMessage());
        }
        return list;
    }

    public static String get_iso_utc_datestring() {
        // The 'Z' is a literal, so the next line must set UTC for the suffix to be true. The fixed
        // locale keeps the digits independent of the device locale. A new formatter is built on
        // each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.GERMANY);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    public static long get_milliseconds_since_epoch() {
        return System.currentTimeMillis();
    }

    /**
     * Values stay raw Strings: they are not URL-decoded and not typed through parse_value, unlike
     * in convert_url_params_to_hashmap. Leading and trailing '&' runs are stripped because split
     * would otherwise produce an empty first piece.
     */
    public static HashMap<String, Object> parse_url_params(String urlParameters) {
        HashMap<String, Object> params = new HashMap<>();

        if (urlParameters != null && !urlParameters.isEmpty()) {
            // Remove leading '?' if present
            if (urlParameters.startsWith("?")) {
                urlParameters = urlParameters.substring(1);
            }

            // Remove leading and trailing '&' if present to avoid empty strings
            urlParameters = urlParameters.replaceAll("^&+|&+$", "");

            // Split the parameters by '&'
            String[] pairs = urlParameters.split("&");

            // Loop through each key-value pair
            for (String pair : pairs) {
                // Split each pair by '='
                String[] keyValue = pair.split("=", 2);

                // If there's a valid key-value pair, add it to the map
                if (keyValue.length == 2) {
                    // The limit of 2 keeps "b=x=y" as key b with value "x=y". A piece with no '=',
                    // such as "c" or the empty piece between "&&", splits into one element and is
                    // skipped. A repeated key keeps its last value. So "?a=1&&b=x=y&c" gives
                    // {a:"1", b:"x=y"}.
                    params.put(keyValue[0], keyValue[1]);
                }
            }
        }

        return params;
    }

    /**
     * Pairs follow HashMap iteration order, so the parameter order is unspecified. Keys and values
     * are form-encoded, for example {"s":"x y"} becomes "s=x+y".
     */
    public static String convert_hashmap_to_url_params(HashMap<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }

        StringBuilder urlParameters = new StringBuilder();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            try {
                // URL-encode the key and value
                String encodedKey = URLEncoder.encode(entry.getKey(), "UTF-8");
                // Non-String values are encoded through toString, so an Integer 5 is written as
                // "5".
                String encodedValue = URLEncoder.encode(entry.getValue().toString(), "UTF-8");

                // Add an ampersand if we're adding a new parameter
                if (urlParameters.length() > 0) {
                    // The separator goes before every pair except the first, so no leading or
                    // trailing '&' appears.
                    urlParameters.append("&");
                }

                // Append the encoded key-value pair
                urlParameters.append(encodedKey).append("=").append(encodedValue);
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch only logs
                // and drops the pair.
                Tools.printd("tools", "failed to convert_hashmap_to_url_params: " + e.getMessage());
            }
        }

        return urlParameters.toString();
    }

    /**
     * Unlike parse_url_params, it does not strip a leading '?', but it decodes each key and value
     * and types the values. "n=5&f=1.5&b=TRUE&s=a+b&flag" gives {n:5, f:1.5, b:true, s:"a b",
     * flag:""}. A key with no '=' maps to the empty String.
     */
    public static HashMap<String, Object> convert_url_params_to_hashmap(String urlParameters) {
        HashMap<String, Object> paramsMap = new HashMap<>();

        // Handle null or empty strings
        if (urlParameters == null || urlParameters.isEmpty()) {
            return paramsMap;
        }

        // Split parameters by '&'
        String[] pairs = urlParameters.split("&");

        for (String pair : pairs) {
            try {
                // Split each key-value pair by '='
                String[] keyValue = pair.split("=", 2); // Limit to 2 splits (key, value)

                // Decode the key
                String key = URLDecoder.decode(keyValue[0], "UTF-8");

                // Decode the value if it exists, otherwise use an empty string
                String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
                // A malformed escape such as "%zz" throws IllegalArgumentException inside decode,
                // and only that pair is skipped. A repeated key overwrites the earlier one.
                paramsMap.put(key, parse_value(value));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                System.out.println("Failed to decode URL parameter: " + e.getMessage());
            }
        }

        return paramsMap;
    }

    /**
     * The order of attempts matters. Integer comes first, so "5" stays Integer rather than Double.
     * "3000000000" overflows int and falls through to Double 3.0E9. Double.parseDouble also
     * accepts "NaN" and "Infinity". The boolean check ignores case, so "TRUE" becomes true.
     * Anything else, including "", is returned unchanged.
     */
    private static Object parse_value(String value) {
        try {
            // First, we try to parse it as an integer
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // If not an integer, try parsing as a double
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException ex) {
                // If the value is "true" or "false", return as boolean
                if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                    return Boolean.parseBoolean(value);
                }
                // Otherwise, return the value as a String
                return value;
            }
        }
    }



    /**
     * Only six scalar types are copied. Nested maps, lists and null values are printed and left
     * out, so nested parts of a json_to_map result are lost. The Long timestamp added by
     * send_tracking_event goes in through putLong.
     */
    public static Bundle hashmap_to_bundle(HashMap<String, Object> hashmap) {
        Bundle bundle = new Bundle();

        for (HashMap.Entry<String, Object> entry : hashmap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else {
                // Other types are not stored in the bundle
                System.out.println("Unsupported type for key: " + key + ", value: " + value);
            }
        }

        return bundle;
    }

    /**
     * Any exception, such as a malformed escape, returns "", so a failure looks the same as empty
     * input to callers.
     */
    public static String url_decode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Every value is printed inside quotes whatever its type. Output goes to standard out, not to
     * the Android log.
     */
    public static void pretty_print_hashmap(HashMap<String, Object> params) {
        if (params == null || params.isEmpty()) {
            System.out.println("The map is empty or null.");
            return;
        }
        System.out.println("pretty_print_hashmap {");
        for (HashMap.Entry<String, Object> entry : params.entrySet()) {
            System.out.println("  \"" + entry.getKey() + "\" : \"" + entry.getValue() + "\",");
        }
        System.out.println("}");
    }

    /**
     * The messages are joined with ", " and logged at debug level.
     */
    public static void print(String... messages) {
        String joinedMessage = String.join(", ", messages);
        Log.d(AppConfig.getFullLogTag(), joinedMessage);
    }

    /**
     * The module name goes in brackets before the messages, which are joined with ", ".
     */
    public static void printd(String module, String... messages) {
        String joinedMessage = String.join(", ", messages);
        joinedMessage = "[" + module + "] " + joinedMessage;
        Log.d(AppConfig.getFullLogTag(), joinedMessage);
    }

    /**
     * The callback receives the 0-based iteration count and returns true to stop the repetition.
     */
    public interface RunnableWithStopCondition {
        boolean run(int iteration);
    }

    /**
     * A fresh main-Looper Handler is created per call, so the callback is queued even when the
     * caller is already on the main thread.
     */
    public static void run_on_main_thread(Runnable callback) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(callback);
    }

    /**
     * Runs the callback once, seconds*1000 ms later, so 3 gives 3000 ms. The Handler is not
     * returned, so the caller has no handle for removing the post.
     */
    public static void run_on_main_thread_with_timeout(long seconds, Runnable callback) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        long timeMs = seconds * 1000;
        mainThreadHandler.postDelayed(callback, timeMs);
    }

    /**
     * The first run is posted with no delay and gets iteration 0. Each false result increments the
     * count and re-posts the same Runnable after the interval, so seconds=2 runs it at about 0, 2
     * and 4 s until it returns true. If it never returns true, it repeats indefinitely.
     */
    public static void run_repeatedly_on_main_thread(Tools.RunnableWithStopCondition runnable, long seconds) {
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        long interval = seconds * 1000;

        // A one-element array lets the anonymous Runnable change the count, because captured
        // locals must be effectively final. All runs happen on the main thread.
        final int[] iteration = {0};  // Track the number of iterations

        Runnable repeatedTask = new Runnable() {
            @Override
            public void run() {
                // Run the provided runnable and check its return value
                if (runnable.run(iteration[0])) {  // If runnable returns true, stop the task
                    return;
                }

                iteration[0]++;  // Increment iteration count

                // Schedule the next run after the specified interval
                mainThreadHandler.postDelayed(this, interval);
            }
        };

        // Start the first run immediately
        mainThreadHandler.post(repeatedTask);
    }
}
