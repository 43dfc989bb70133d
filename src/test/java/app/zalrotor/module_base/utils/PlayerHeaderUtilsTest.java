/*
 * Checks how PlayerHeaderUtils.parsePlayerHeaders turns a header setting into a map. Trimmed text
 * that parses as a JSON object gives one header per key. Any other non-blank text becomes the
 * User-Agent.
 */
package app.zalrotor.module_base.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerHeaderUtilsTest {

    @Test
    public void jsonObjectGivesItsNonEmptyHeaders() {
        Map<String, String> headers = PlayerHeaderUtils.parsePlayerHeaders(
                " {\"User-Agent\":\"TvPlayer/1.0\",\"Referer\":\" http://v.test/ \","
                        + "\"X-Empty\":\"  \",\"X-Null\":null,\"X-Id\":7} ");

        // Values are trimmed, blank and null values are dropped, and the number 7 becomes the
        // string "7". Map equality ignores order, so the LinkedHashMap only keeps the listing
        // readable.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("User-Agent", "TvPlayer/1.0");
        expected.put("Referer", "http://v.test/");
        expected.put("X-Id", "7");
        assertEquals(expected, headers);
    }

    @Test
    public void otherTextBecomesUserAgentAndBlankGivesNone() {
        assertEquals(Collections.singletonMap("User-Agent", "Mozilla/5.0 (TV)"),
                PlayerHeaderUtils.parsePlayerHeaders("  Mozilla/5.0 (TV) "));
        // Braces around text that is not JSON: the whole value is the User-Agent.
        assertEquals(Collections.singletonMap("User-Agent", "{not json}"),
                PlayerHeaderUtils.parsePlayerHeaders("{not json}"));

        // Null, empty and blank input each give an empty map rather than null.
        assertTrue(PlayerHeaderUtils.parsePlayerHeaders(null).isEmpty());
        assertTrue(PlayerHeaderUtils.parsePlayerHeaders("").isEmpty());
        assertTrue(PlayerHeaderUtils.parsePlayerHeaders("   ").isEmpty());
    }
}
