package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the Unity game's part for the example and the tests: its activity, known to the package
 * manager as the app's launcher, becomes UnityPlayer.currentActivity.
 */
public final class UnityGame {

    public static Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ComponentName component = new ComponentName(activity, Activity.class);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // The tests expect a notification tap to open this activity, which needs it known as the
        // app's launcher.
        packageManager.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, launcher);
        UnityPlayer.currentActivity = activity;
        // The queue is static, so messages left by an earlier test would otherwise be read as
        // replies.
        UnityPlayer.sentMessages.clear();
        return activity;
    }
}
