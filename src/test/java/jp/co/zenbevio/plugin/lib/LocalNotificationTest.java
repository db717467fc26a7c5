/*
 * Checks the local-notification plug-in under Robolectric, with the activity that UnityGame.start
 * prepares before each test. Init must schedule a one-minute repeating alarm aimed at
 * AlarmReceiver. SetNotification must keep one row per text and drop that row on "0". One alarm
 * tick must post every message that is due and leave later ones stored.
 */
package jp.co.zenbevio.plugin.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import game.UnityGame;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private Activity activity;

    @Before
    public void startGame() {
        activity = UnityGame.start();
    }

    /**
     * readDB returns null when nothing is stored, which the second test asserts once both rows are
     * removed.
     */
    private String[][] stored() {
        return new LocalPushDBHelper(activity).readDB();
    }

    @Test
    public void initSchedulesRepeatingAlarmToAlarmReceiver() {
        LocalNotification.Init();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 60000 ms is one minute, the period of the repeating alarm.
        assertEquals(60000, alarm.interval);
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void setNotificationStoresReplacesAndRemoves() {
        LocalNotification.SetNotification("stamina", "60");
        // A second "stamina" replaces the first row instead of adding one, and "soon" is not a
        // number and stores nothing, so two rows remain.
        LocalNotification.SetNotification("stamina", "120");
        LocalNotification.SetNotification("gift", "30");
        LocalNotification.SetNotification("event", "soon");

        String[][] rows = stored();
        assertEquals(2, rows.length);
        assertEquals("stamina", rows[0][0]);
        assertEquals("gift", rows[1][0]);
        // Rows come back in insertion order, and column 2 is the due time in ms. Delays of 120 s
        // and 30 s give 120000 − 30000 = 90000.
        assertEquals(90000, Long.parseLong(rows[0][2]) - Long.parseLong(rows[1][2]));

        LocalNotification.SetNotification("stamina", "0");
        LocalNotification.SetNotification("gift", "0");
        assertNull(stored());
    }

    @Test
    public void alarmTickPostsEveryDueMessageAndKeepsLaterOnes() {
        // Lets the alarm fire as the looper clock advances, instead of only being recorded.
        ShadowAlarmManager.setAutoSchedule(true);
        LocalNotification.Init();
        LocalNotification.SetNotification("stamina full", "30");
        LocalNotification.SetNotification("gift ready", "30");
        LocalNotification.SetNotification("event starts", "3600");
        // One minute covers both 30-second messages but not the 3600-second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        List<Notification> posted = shadowOf((NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification notification : posted) {
            assertEquals("Plugin Game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("app_icon", activity.getResources().getResourceEntryName(notification.icon));
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            // The tap intent must open the Activity that UnityGame.start registered as the
            // launcher.
            assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
        }
        assertEquals("event starts", stored()[0][0]);
        assertEquals(1, stored().length);
    }
}
