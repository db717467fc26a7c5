package jp.co.zenbevio.plugin.lib;

import com.unity3d.player.UnityPlayer;

public class LocalNotification {

    public void Destroy() {
    }

    public static void Init() {
        AlarmReceiver.StartLocalNotification(UnityPlayer.currentActivity);
    }

    /**
     * delaySeconds is a delay in seconds as a string. Zero removes the message; otherwise the due time
     * is now plus delay, for example "30" gives now + 30000 ms. Unparsable input is logged and
     * nothing changes.
     */
    public static void SetNotification(String tickerText, String delaySeconds) {
        try {
            long delay = Long.parseLong(delaySeconds);
            //データベース更新
            LocalPushDBHelper lcdh = new LocalPushDBHelper(UnityPlayer.currentActivity);
            if(delay == 0){
                lcdh.deleteDB(tickerText);
            }else{
                lcdh.insertLocalPushData(tickerText, "", "" + (System.currentTimeMillis() + 1000 * delay));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }
}
