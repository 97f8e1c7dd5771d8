/*
 * Checks how JalvilixConfig builds its configuration: a fetched config merged with a user JSON
 * object, keys normalized into both spellings, which plugins count as active, and the JSON error
 * thrown when the context, network, fetch or parse fails. Every test goes through the SdkTestRig
 * rule, whose server records requests. Tests compare request counts to prove a call fetched
 * nothing. Expected values such as networkId and the bracketed placeholders come from the server's
 * data for each anvack.
 */
package jalvilix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import jalvilix.core.JalvilixConfig.PluginName;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The base config: user config merge, key normalization, plugin activation, fetch errors. */
@RunWith(RobolectricTestRunner.class)
public class JalvilixConfigTest {
    /**
     * As an instance field, JUnit builds a new rig for each test method and applies it as a rule
     * around that test.
     */
    @Rule
    public final SdkTestRig rig = new SdkTestRig();

    /**
     * Reads a plugin section from the merged static config; getJSONObject throws JSONException
     * when the section is absent, which fails the test.
     */
    private static JSONObject plugin(String name) throws Exception {
        return JalvilixConfig.getConfig().getJSONObject("plugins").getJSONObject(name);
    }

    @Test
    public void userConfigOverridesApiPluginsAndAuthorizations() throws Exception {
        // The user config has an empty api.time, a new api.tve, a numeric version, one freewheel
        // key, a new moat section and mvpd authorization switched on.
        rig.initConfig("basic", new JSONObject("{\"api\":{\"time\":\"\",\"tve\":\"http://tve.example/?\",\"version\":2},"
                + "\"plugins\":{\"freewheel\":{\"profileId\":\"user\"},\"moat\":{\"adIds\":\"a1\"}},"
                + "\"restrictions\":{\"authorizations\":{\"mvpd\":\"yes\"}}}"));
        JalvilixConfig config = JalvilixConfig.getInstance();

        // The empty user string does not overwrite the fetched time URL, which keeps its
        // {{ANVACK}} placeholder.
        assertEquals(rig.url("/time?anvack={{ANVACK}}"), config.api.getString("time"));
        assertEquals("http://tve.example/?", config.api.getString("tve"));
        // The user's number 2 is stored as the string "2".
        assertEquals("2", JalvilixConfig.getConfig().getJSONObject("api").get("version"));
        assertEquals("user", plugin("freewheel").getString("profileId"));
        // Fetched freewheel keys that the user did not give, such as networkId, survive the merge.
        assertEquals("96749", plugin("freewheel").getString("networkId"));
        assertTrue(config.plugins.isActive(PluginName.moat));
        assertTrue(config.auth.isAuthorizationEnabled2(JalvilixConfig.ProviderParam.mvpd));
        assertTrue(config.auth.isAuthorizationEnabled2(JalvilixConfig.ProviderParam.tve));

        // the same anvack and key again: merged into the config held, nothing fetched
        int fetches = rig.server.requests().size();
        rig.initConfig("basic", new JSONObject("{\"plugins\":{\"googledcm\":{\"dc_lat\":\"1\"}}}"));
        // Comparing the instances shows the same object is kept. The unchanged request count shows
        // no second fetch, and the earlier user value for profileId survives the second merge.
        assertEquals(config, JalvilixConfig.getInstance());
        assertEquals(fetches, rig.server.requests().size());
        assertEquals("1", config.googleDcm.getString("dc_lat"));
        assertEquals("user", plugin("freewheel").getString("profileId"));
    }

    @Test
    public void normalizeKeysAddsEnumDefaultsAndTheOtherSpelling() throws Exception {
        // Each section is given in one spelling only. The assertions check that the other spelling
        // appears too, and that known sections gain enum defaults such as "[config_url]" and
        // "[iu]".
        rig.initConfig("basic", new JSONObject("{\"plugins\":{\"akamaiqos\":{\"viewer_id\":\"v1\"},"
                + "\"dfp\":{\"clientSide\":{\"adTagUrl\":\"http://ads.example/tag\"},\"vpos\":\"preroll\"},"
                + "\"cloudVideoAnalytics\":{\"trackerId\":\"t1\"}}}"));

        assertEquals("[config_url]", plugin("akamaiqos").getString("config_url"));
        assertEquals("[config_url]", plugin("akamaiqos").getString("configUrl"));
        assertEquals("v1", plugin("akamaiqos").getString("viewerId"));
        assertEquals("http://ads.example/tag",
                new JSONObject(plugin("dfp").getString("client_side")).getString("adTagUrl"));
        assertEquals("[iu]", plugin("dfp").getString("iu"));
        // dfp's vpos ends up among the custom params that getCustomParams returns.
        assertEquals("preroll", JalvilixConfig.getInstance().dfp.getCustomParams().get("vpos"));
        assertEquals("http://ads.example/tag",
                JalvilixConfig.getInstance().dfp.getClientSideValue(JalvilixConfig.DfpExtraParam.adTagUrl));
        // no enum defaults for a section getPluginByName does not know, but the other spelling
        assertFalse(plugin("cloudVideoAnalytics").has("configUrl"));
        assertEquals("t1", plugin("cloudVideoAnalytics").getString("tracker_id"));
    }

    @Test
    public void aPluginIsActiveWhenItsSectionExists() throws Exception {
        // Without a user config, activity depends only on the sections the fetched basic config
        // has.
        rig.initConfig("basic", null);
        JalvilixConfig.ActivePlugins plugins = JalvilixConfig.getInstance().plugins;

        assertTrue(plugins.isActive(PluginName.freewheel));
        assertTrue(plugins.isEnabled(PluginName.openpixel));
        assertTrue(plugins.isActive(PluginName.api));
        assertTrue(plugins.isActive(PluginName.auth));
        // A null plugin name is reported inactive instead of throwing.
        for (PluginName p : new PluginName[] {PluginName.dfp, PluginName.conviva, PluginName.pal,
                PluginName.heartbeatNielsen, PluginName.akamai, null}) {
            assertFalse(String.valueOf(p), plugins.isActive(p));
        }
        assertEquals("nielsen", PluginName.heartbeatNielsen.toString());
        // openpixel's device defaults are written in both spellings
        assertEquals("robolectric", plugin("openpixel").getString("dv_type"));
        assertEquals(VideoSdk.getUserAgent(), plugin("openpixel").getString("dvSdk"));
    }

    @Test
    public void aMissingOrBadConfigThrowsSdkException() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each case lists the anvack (null meaning a null context with basic), the expected code
        // and the expected dev_msg. Each uses a fresh key "k-" plus the anvack, because repeating
        // an anvack and key merges into the held config without fetching.
        String[][] cases = {{"nosuch", "103", "Unable to fetch config file"},
                {"broken", "103", "Unable to parse config file"}, {null, "100", "Context is null or invalid!"}};
        for (String[] c : cases) {
            try {
                JalvilixConfig.init(c[0] == null ? null : context, c[0] == null ? "basic" : c[0], "k-" + c[0], null);
                fail("no SdkException for " + c[0]);
            } catch (SdkException e) {
                // The exception message is itself a JSON object carrying code and dev_msg.
                JSONObject error = new JSONObject(e.getMessage());
                assertEquals(c[1], error.getString("code"));
                assertEquals(c[2], error.getString("dev_msg"));
            }
        }
        JSONObject parseError = null;
        try {
            // A second broken init with a new key fails again, this time to inspect the request
            // URL and the server response text carried in the error.
            JalvilixConfig.init(context, "broken", "k-broken-2", null);
        } catch (SdkException e) {
            parseError = new JSONObject(e.getMessage());
        }
        assertEquals(rig.url("/anvacks/broken?apikey=YOUR_API_KEY"), parseError.getString("request"));
        assertTrue(parseError.getString("response").contains("Service unavailable"));

        // With no active network info, init fails with code 101.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            JalvilixConfig.init(context, "basic", "k-offline", null);
            fail("no SdkException without a network");
        } catch (SdkException e) {
            assertEquals("101", new JSONObject(e.getMessage()).getString("code"));
        }

        // no anvack: an empty config, nothing fetched
        int fetches = rig.server.requests().size();
        JalvilixConfig.init(context, "", "k-empty", null);
        assertEquals(0, JalvilixConfig.getConfig().length());
        // A missing api entry reads as null here instead of throwing.
        assertNull(JalvilixConfig.getInstance().api.getString("video"));
        assertEquals(fetches, rig.server.requests().size());
    }
}
