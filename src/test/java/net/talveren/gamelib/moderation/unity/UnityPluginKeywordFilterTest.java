/*
 * Tests the Unity-facing keyword-filter plug-in against a fresh KeywordServer on the loopback
 * address for each test. Every call answers asynchronously with a JSON message to GGLKReceiver
 * carrying RESULT OK or NG and an optional DATA object, read back from UnityPlayer.sentMessages.
 * Messages queue in the order they are sent, so a test may fire several calls before reading the
 * replies, as long as it reads them in that order. The uuid and the cached keyword list live in
 * the activity's shared preferences, so a second plug-in built on the same activity sees what the
 * first one stored.
 */
package net.talveren.gamelib.moderation.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import game.UnityGame;
import keywordserver.KeywordServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginKeywordFilterTest {

    private static final String APP_ID = "test-app";
    private static final String SECRET = "test-secret";

    private Activity activity;
    private KeywordServer server;

    @Before
    public void start() throws Exception {
        activity = UnityGame.start();
        // Uses the same APP_ID and SECRET as plugin(SECRET), so only a different secret draws 401.
        server = new KeywordServer(APP_ID, SECRET, Arrays.asList("spam", "cheat"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A plug-in as a newly started game gets it, initialized with the given secret. */
    private UnityPluginKeywordFilter plugin(String secret) {
        Map<String, String> configuration = new HashMap<>();
        configuration.put("serverUrl", server.getUrl());
        configuration.put("serverUrlSuffix", KeywordServer.SUFFIX);
        // A new instance instead of getInstance, so each call rereads the stored state, which
        // keywordListIsCachedUntilCleared relies on.
        UnityPluginKeywordFilter plugin = new UnityPluginKeywordFilter();
        plugin.initialize(activity, APP_ID, secret, configuration);
        return plugin;
    }

    /** Reads the next message sent to Unity and returns its DATA. */
    private static JSONObject next(String method, String result) throws Exception {
        // If nothing arrives within 10 seconds, sent is null and the next line fails the test with
        // a NullPointerException.
        String[] sent = UnityPlayer.sentMessages.poll(10, TimeUnit.SECONDS);
        assertEquals("GGLKReceiver", sent[0]);
        assertEquals(method, sent[1]);
        JSONObject message = new JSONObject(sent[2]);
        assertEquals(result, message.getString("RESULT"));
        // An OK from authorize carries no DATA, so this returns null there.
        return message.optJSONObject("DATA");
    }

    @Test
    public void authorizeKeepsUuidUntilReset() throws Exception {
        UnityPluginKeywordFilter plugin = plugin(SECRET);
        assertFalse(plugin.isAuthorized());
        plugin.authorize("device-digest");
        assertNull(next("keywordfilter_authorize", "OK"));
        assertTrue(plugin.isAuthorized());
        // 36 is the length of a UUID.randomUUID string: 32 hex digits and 4 hyphens.
        assertEquals(36, plugin.getUuid().length());

        plugin.resetAuthorization();
        assertFalse(plugin.isAuthorized());
        assertNull(plugin.getUuid());
    }

    @Test
    public void wrongSecretIsRefused() throws Exception {
        UnityPluginKeywordFilter plugin = plugin("other-secret");
        plugin.authorize("device-digest");
        // The server recomputes the signature with SECRET, so a body signed with "other-secret"
        // gets 401, reported as the string "401".
        assertEquals("401", next("keywordfilter_authorize", "NG").getString("code"));
        assertFalse(plugin.isAuthorized());
    }

    @Test
    public void registeredXuidIsAnsweredByBothQueries() throws Exception {
        UnityPluginKeywordFilter plugin = plugin(SECRET);
        plugin.authorize("device-digest");
        plugin.registerXuid("user-7", "game-3");
        // Replies are read only afterwards, which relies on the requests reaching the server in
        // call order so that registration comes before both queries.
        plugin.queryXuid();
        plugin.queryXuid(2);
        next("keywordfilter_authorize", "OK");
        next("keywordfilter_registerXUID", "OK");
        for (int i = 0; i < 2; i++) {
            JSONObject xuid = next("keywordfilter_queryXUID", "OK");
            assertEquals("user-7", xuid.getString("x_uid"));
            assertEquals("game-3", xuid.getString("x_app_id"));
        }
    }

    @Test
    public void queryXuidFailsWithoutRegisteredXuid() throws Exception {
        UnityPluginKeywordFilter plugin = plugin(SECRET);
        // With no uuid yet, the server refuses this one with 403.
        plugin.queryXuid();
        plugin.authorize("device-digest");
        // Nothing is registered, so each try gets 404. One retry means two tries.
        plugin.queryXuid(1);
        // Replies are read in send order: the first query, then authorize, then the second query.
        assertEquals("403", next("keywordfilter_queryXUID", "NG").getString("code"));
        next("keywordfilter_authorize", "OK");
        assertEquals("404", next("keywordfilter_queryXUID", "NG").getString("code"));
    }

    @Test
    public void signIsHmacSha256OfTheSecret() {
        // A digest fixed for SECRET and "hello", so any change to the key bytes, the algorithm or
        // the no-line-break Base64 fails here.
        assertEquals("vMuAdSSjjttL9eulbUoNtc4K0pDfdT6vmo5TpHfstTX=", plugin(SECRET).sign("hello"));
    }

    @Test
    public void filterAnswersByKeywordList() throws Exception {
        UnityPluginKeywordFilter plugin = plugin(SECRET);
        plugin.filter("good game");
        // Status 2 means not ready: no list has been fetched or cached yet.
        assertEquals(2, next("keywordfilter_filter", "OK").getInt("filter_status"));
        assertFalse(plugin.isReady());

        plugin.queryKeywordList();
        next("keywordfilter_updateKeywordList", "OK");
        assertTrue(plugin.isReady());
        plugin.filter("good game");
        plugin.filter("no cheat codes");
        // "good game" matches neither keyword and gives 0. "no cheat codes" contains "cheat" and
        // gives 1.
        assertEquals(0, next("keywordfilter_filter", "OK").getInt("filter_status"));
        assertEquals(1, next("keywordfilter_filter", "OK").getInt("filter_status"));
    }

    @Test
    public void keywordListIsCachedUntilCleared() throws Exception {
        UnityPluginKeywordFilter plugin = plugin(SECRET);
        plugin.queryKeywordList();
        next("keywordfilter_updateKeywordList", "OK");
        // A new plug-in on the same activity is ready at once from the stored list.
        assertTrue(plugin(SECRET).isReady());

        plugin.clearCache();
        assertFalse(plugin(SECRET).isReady());

        plugin.setCacheEnabled(false);
        plugin.queryKeywordList();
        next("keywordfilter_updateKeywordList", "OK");
        // With the cache disabled, the list is fetched but not stored, so a new plug-in starts not
        // ready.
        assertFalse(plugin(SECRET).isReady());
    }
}
