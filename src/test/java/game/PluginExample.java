/*
 * Runs both plug-ins from start to finish under Robolectric and asserts nothing.
 * localNotifications schedules messages, moves the main looper's clock forward so the repeating
 * alarm fires, then prints the notifications posted and the rows still waiting. keywordFilter
 * starts a local KeywordServer and drives UnityPluginKeywordFilter through authorize,
 * registerXuid, both queryXuid forms, sign, queryKeywordList and filter. After each asynchronous
 * call, printReply takes the next message from UnityPlayer.sentMessages, so replies line up with
 * calls only while they arrive in call order.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.zenbevio.plugin.lib.LocalNotification;
import jp.co.zenbevio.plugin.lib.LocalPushDBHelper;
import keywordserver.KeywordServer;
import net.talveren.gamelib.moderation.unity.UnityPluginKeywordFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The example, not a test: under Robolectric it plays the Unity game's part, calls both plug-ins
 * as a Unity script would with the input given as -D properties (see the README), and prints
 * what they return and every message UnitySendMessage receives.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * The server is built with this id and secret. Passing -Dsecret with any other value makes
     * every signed request get 401, because KeywordServer recomputes the signature with its own
     * secret.
     */
    private static final String APP_ID = "example-app";
    private static final String SERVER_SECRET = "example-secret";

    @Test
    public void run() throws Exception {
        // Must run before any plug-in call: it sets UnityPlayer.currentActivity and empties
        // sentMessages, so printReply never reads a message left over from earlier.
        Activity activity = UnityGame.start();
        localNotifications(activity);
        keywordFilter(activity);
    }

    private static void localNotifications(Activity activity) {
        System.out.println("== Local notifications");
        // Without auto-scheduling, the shadow alarm would not fire as the looper clock advances,
        // and nothing would be posted.
        ShadowAlarmManager.setAutoSchedule(true);
        LocalNotification.Init();
        // Entries are "text=seconds" separated by ';'.
        String messages = System.getProperty("notify", "Stamina is full=30;Gift arrived=30;Event starts=3600;Old news=0");
        for (String message : messages.split(";")) {
            // The limit of 2 splits at the first '=' only, so the text cannot contain '='. An
            // entry with no '=' leaves index 1 missing and throws ArrayIndexOutOfBoundsException.
            String[] textAndSeconds = message.split("=", 2);
            System.out.println("SetNotification(\"" + textAndSeconds[0] + "\", \"" + textAndSeconds[1] + "\")");
            LocalNotification.SetNotification(textAndSeconds[0], textAndSeconds[1]);
        }
        // With the default of 1 minute, the 30-second entries fall due and "Event starts" (3600 s)
        // stays waiting, as LocalNotificationTest also expects.
        int minutes = Integer.parseInt(System.getProperty("minutes", "1"));
        System.out.println("-- the clock moves on " + minutes + " minute(s), and the repeating alarm fires");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("posted: text=\"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\", title=\"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\", icon=0x" + Integer.toHexString(notification.icon)
                    + " (" + activity.getResources().getResourceName(notification.icon)
                    + "), tap opens " + shadowOf(notification.contentIntent).getSavedIntent());
        }
        // Column 0 holds the text and column 2 the due time in ms. readDB returns null when no row
        // is left, hence the null check in the loop condition.
        String[][] waiting = new LocalPushDBHelper(activity).readDB();
        for (int i = 0; waiting != null && i < waiting.length; i++) {
            System.out.println("waiting: \"" + waiting[i][0] + "\", due at " + waiting[i][2] + " ms");
        }
    }

    private static void keywordFilter(Activity activity) throws Exception {
        // Entries are not trimmed, so "spam, cheat" yields the keyword " cheat" with its leading
        // space.
        List<String> keywords = Arrays.asList(System.getProperty("keywords", "spam,cheat").split(","));
        KeywordServer server = new KeywordServer(APP_ID, SERVER_SECRET, keywords);
        System.out.println("== Keyword filter, server stand-in at " + server.getUrl() + " with keywords " + keywords);
        // KeywordServer answers only under SUFFIX, so the suffix must be given along with the base
        // URL.
        Map<String, String> configuration = new HashMap<>();
        configuration.put("serverUrl", server.getUrl());
        configuration.put("serverUrlSuffix", KeywordServer.SUFFIX);
        UnityPluginKeywordFilter plugin = UnityPluginKeywordFilter.getInstance();
        plugin.initialize(activity, APP_ID, System.getProperty("secret", SERVER_SECRET), configuration);

        // Must come before registerXuid and queryXuid: the server answers 403 to those when the
        // uuid is missing or unknown.
        plugin.authorize(System.getProperty("digest", "device-digest"));
        printReply("authorize");
        System.out.println("getUuid() = " + plugin.getUuid() + ", isAuthorized() = " + plugin.isAuthorized());
        plugin.registerXuid(System.getProperty("uid", "user-1"), System.getProperty("xAppId", "game-1"));
        printReply("registerXuid");
        plugin.queryXuid();
        printReply("queryXuid()");
        // Asks with a retry count of 2, so a failing answer is tried again before the reply is
        // sent.
        plugin.queryXuid(2);
        printReply("queryXuid(2)");
        // sign returns at once and sends no message, so no printReply follows it.
        System.out.println("sign() = " + plugin.sign(System.getProperty("message", "hello")));
        // Before the list arrives, filter answers status 2, meaning not ready.
        plugin.queryKeywordList();
        printReply("queryKeywordList");
        System.out.println("isReady() = " + plugin.isReady());
        // The '|' is escaped because split takes a regular expression.
        for (String body : System.getProperty("bodies", "good game|buy spam here").split("\\|")) {
            plugin.filter(body);
            printReply("filter(\"" + body + "\")");
        }
        // These calls send no reply, so none is waited for.
        plugin.setCacheEnabled(false);
        plugin.clearCache();
        System.out.println("setCacheEnabled(false), clearCache()");
        plugin.resetAuthorization();
        System.out.println("resetAuthorization(): isAuthorized() = " + plugin.isAuthorized());
        server.stop();
    }

    private static void printReply(String call) throws InterruptedException {
        // poll waits up to 10 seconds and then gives null, which prints "no reply" instead of
        // throwing. A reply that arrives late would then be read by the next call.
        String[] sent = UnityPlayer.sentMessages.poll(10, TimeUnit.SECONDS);
        System.out.println(call + " -> " + (sent == null ? "no reply"
                : "UnitySendMessage(" + sent[0] + ", " + sent[1] + ", " + sent[2] + ")"));
    }
}
