/*
 * Unit checks for the static helpers in Tools and AppConfig: building extra URL data, the UTC date
 * and epoch time, parsing and encoding URL parameters, converting JSON to maps and maps to
 * Bundles, and main-thread scheduling. The @After method clears AppConfig.extra_url_data because
 * it is static.
 */
package com.example.bintradelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @After
    public void reset_static_state() {
        AppConfig.extra_url_data.clear();
    }

    @Test
    public void app_config_builds_extra_url_data_and_tools_give_utc_date_and_millis() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("utm_source", "google");
        // put_extra_url_data and then add_extra_url_data on the same key leave only the later
        // value, so the output is a single pair.
        AppConfig.put_extra_url_data(data);
        AppConfig.add_extra_url_data("utm_source", "partner");
        assertEquals("&utm_source=partner", AppConfig.build_extra_url_data());

        assertTrue(Tools.get_iso_utc_datestring().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        // A one-minute window tolerates the gap between the two clock readings.
        assertTrue(Math.abs(System.currentTimeMillis() - Tools.get_milliseconds_since_epoch()) < 60000);
    }

    @Test
    public void url_params_parse_raw_or_decoded_and_typed_and_encode() {
        // parse_url_params drops the leading "?", skips empty segments and keys without "=",
        // splits only at the first "=", and leaves values undecoded. So "b=x=y" gives "x=y", "c"
        // is dropped, "%41+" stays raw, and 3 entries remain.
        HashMap<String, Object> raw = Tools.parse_url_params("?a=1&&b=x=y&c&d=%41+");
        assertEquals(3, raw.size());
        assertEquals("1", raw.get("a"));
        assertEquals("x=y", raw.get("b"));
        assertEquals("%41+", raw.get("d"));

        // Values are decoded and typed: 5 becomes an Integer, 3000000000 overflows int and becomes
        // the Double 3.0E9, and "TRUE" becomes true regardless of case. Both "%20" and "+" decode
        // to spaces, and a key without "=" maps to "".
        HashMap<String, Object> typed = Tools.convert_url_params_to_hashmap("n=5&big=3000000000&t=TRUE&s=a%20b+c&x");
        assertEquals(5, typed.get("n"));
        assertEquals(3.0E9, typed.get("big"));
        assertEquals(true, typed.get("t"));
        assertEquals("a b c", typed.get("s"));
        assertEquals("", typed.get("x"));
        // Pairs whose values fail to decode ("5%" and "%zz") are dropped whole, leaving only c
        // mapped to the Integer 1.
        assertEquals(Collections.singletonMap("c", 1), Tools.convert_url_params_to_hashmap("a=5%&b=%zz&c=1"));

        HashMap<String, Object> params = new HashMap<>();
        params.put("a b", "x&y");
        // Encoding is form-style, turning the space into "+" and "&" into "%26"; an empty map
        // gives "".
        assertEquals("a+b=x%26y", Tools.convert_hashmap_to_url_params(params));
        assertEquals("", Tools.convert_hashmap_to_url_params(new HashMap<>()));
        // Malformed percent escapes decode to "" rather than throwing.
        assertEquals("", Tools.url_decode("%zz"));
    }

    @Test
    public void json_maps_nest_malformed_json_is_empty_and_bundle_keeps_plain_types() {
        // Objects and arrays nest as maps and lists. String values are typed like URL parameters,
        // so "2" becomes the Integer 2 and "true" becomes a Boolean, while 2.5 stays a Double.
        Map<String, Object> map = Tools.json_to_map("{\"a\":{\"b\":[1,\"2\",{\"c\":\"true\"}]},\"d\":2.5}");
        List<Object> list = (List<Object>) ((Map<String, Object>) map.get("a")).get("b");
        assertEquals(Arrays.asList(1, 2), list.subList(0, 2));
        assertEquals(true, ((Map<String, Object>) list.get(2)).get("c"));
        assertEquals(2.5, map.get("d"));
        // Malformed JSON yields an empty map instead of an exception.
        assertTrue(Tools.json_to_map("{oops").isEmpty());

        HashMap<String, Object> values = new HashMap<>();
        values.put("s", "x");
        values.put("i", 1);
        values.put("l", 2L);
        values.put("d", 1.5);
        values.put("b", true);
        values.put("f", 0.5f);
        values.put("nested", map);
        Bundle bundle = Tools.hashmap_to_bundle(values);
        assertEquals("x", bundle.getString("s"));
        assertEquals(1, bundle.getInt("i"));
        assertEquals(2L, bundle.getLong("l"));
        assertEquals(1.5, bundle.getDouble("d"), 0);
        assertTrue(bundle.getBoolean("b"));
        assertEquals(0.5f, bundle.getFloat("f"), 0);
        // Only the plain types are copied into the Bundle; the nested map is skipped without
        // error.
        assertFalse(bundle.containsKey("nested"));
    }

    @Test
    public void main_thread_helpers_run_now_later_and_repeatedly_until_stopped() {
        final List<String> runs = new ArrayList<>();
        Tools.run_on_main_thread(() -> runs.add("now"));
        Tools.run_on_main_thread_with_timeout(3, () -> runs.add("later"));
        Tools.run_repeatedly_on_main_thread(iteration -> {
            runs.add("repeat " + iteration);
            return iteration == 2;
        }, 1);

        // An idle without advancing the clock runs the immediate task and iteration 0 of the
        // repeated one, but not the delayed task.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("now", "repeat 0"), runs);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Iterations 1 and 2 follow one second apart, and returning true at 2 stops the
        // repetition, so no "repeat 3" appears.
        assertEquals(Arrays.asList("now", "repeat 0", "repeat 1", "repeat 2"), runs);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The delayed task has not run by 2 seconds but has run by 7, so its delay of 3 is in
        // seconds.
        assertEquals(Arrays.asList("now", "repeat 0", "repeat 1", "repeat 2", "later"), runs);
    }
}
