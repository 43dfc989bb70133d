/*
 * Checks how TvRuntimeConfig turns a ConfigBean into the trial-play limit switch and its QR
 * content. Each test builds a bean from JSON holding only the iosConfig status and URL, passes it
 * to the static apply, then reads the static getters. State set by one apply is still there for
 * the next call, so each assertion depends on the most recent apply.
 */
package me.talratec.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.zalrotor.library_network.bean.ConfigBean;

@RunWith(RobolectricTestRunner.class)
public class TvRuntimeConfigTest {

    private static final Gson GSON = new Gson();

    private static ConfigBean config(String status, String url) {
        // GSON.toJson quotes and escapes each value and turns null into the JSON literal null, so
        // a null status reaches the bean as a null field, not as the text "null".
        return GSON.fromJson("{\"iosConfig\":{\"tvAuthStatus\":" + GSON.toJson(status)
                + ",\"tvAuthUrl\":" + GSON.toJson(url) + "}}", ConfigBean.class);
    }

    @Test
    public void limitOnOnlyForTrueStatusWithAuthUrl() {
        // A padded, upper-case " TRUE " still turns the limit on, and the URL comes back trimmed.
        TvRuntimeConfig.apply(config(" TRUE ", " http://auth.test/tv "));
        assertTrue(TvRuntimeConfig.isTrialPlayLimitEnabled());
        assertEquals("http://auth.test/tv", TvRuntimeConfig.getTrialQrContent());

        // A blank URL, a false status or a null status each leaves the limit off, even right after
        // an apply that turned it on.
        TvRuntimeConfig.apply(config("true", "   "));
        assertFalse(TvRuntimeConfig.isTrialPlayLimitEnabled());
        TvRuntimeConfig.apply(config("false", "http://auth.test/tv"));
        assertFalse(TvRuntimeConfig.isTrialPlayLimitEnabled());
        TvRuntimeConfig.apply(config(null, "http://auth.test/tv"));
        assertFalse(TvRuntimeConfig.isTrialPlayLimitEnabled());
    }

    @Test
    public void nullConfigLeavesLimitOffButLoaded() {
        TvRuntimeConfig.apply(config("true", "http://auth.test/tv"));
        assertTrue(TvRuntimeConfig.isTrialPlayLimitEnabled());

        // A null config marks the config as loaded but resets the switch, empties the QR content
        // and makes it invalid.
        TvRuntimeConfig.apply(null);
        assertTrue(TvRuntimeConfig.isLoaded());
        assertFalse(TvRuntimeConfig.isTrialPlayLimitEnabled());
        assertEquals("", TvRuntimeConfig.getTrialQrContent());
        assertFalse(TvRuntimeConfig.isTrialQrContentValid());
    }
}
