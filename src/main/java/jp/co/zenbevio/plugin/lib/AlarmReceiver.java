/*
 * Keeps a once-a-minute alarm that broadcasts back to this receiver, and posts stored local
 * messages once they fall due. StartLocalNotification must run first to register the alarm. On
 * each broadcast, onReceive reads every row through LocalPushDBHelper and compares each row's due
 * time, in epoch milliseconds, with the clock. For each due row it shows a notification and
 * deletes rows with that message text, so a message fires once. The database is the only state
 * shared with the code that schedules messages.
 */
package jp.co.zenbevio.plugin.lib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver
{
    public static void StartLocalNotification(Context context){
        // AlarmManager登録
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Receiver起動用のIntent生成
        Intent mIntent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls match the same
        // PendingIntent, so setRepeating replaces the earlier alarm instead of adding a second
        // one.
        PendingIntent pendIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 今の時間取得
        long firstTime = SystemClock.elapsedRealtime();
        // 今から1分ごとに繰り返し
        int interval = 1000 * 60 * 1;
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the first run is at
        // once and later runs wait while it sleeps.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, interval, pendIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalPushDBHelper lcdh = new LocalPushDBHelper(context);

        //時刻設定
        long nowTime = System.currentTimeMillis();

        Log.d("LocalPushDBHelper", "nowTime = " + nowTime);

        //データ読み出し
        String[][] read = lcdh.readDB();
        // readDB gives null both for an empty table and when reading failed, so either case just
        // waits for the next tick.
        if(read != null)
        {
            for(int i = 0; i < read.length; i++)
            {
                Log.d("LocalPushDBHelper", "[" + i + "]=[" + read[i][0] + "][" + read[i][1] + "][" + read[i][2] + "]");
                // Column 2 is the due time written by SetNotification as now plus the delay in
                // milliseconds; for example, a row due at 1000030000 is sent by any tick from that
                // instant on.
                long dueTime = Long.parseLong(read[i][2]);
                if(nowTime >= dueTime)
                {
                    sendLocalMessage(context, read[i][0], read[i][1]);
                    // Deletion is by message text, which matches the one-row-per-message rule that
                    // the insert keeps.
                    lcdh.deleteDB(read[i][0]);
                }
            }
        }
    }

    private void sendLocalMessage(Context context,String message,String url)
    {
        boolean app_foreground = false;
        // アプリがアクティブになってない時は通知を生成
        if(!app_foreground)
        {
            //NotificationManagerインスタンス取得
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         
            //Notificationインスタンス
            Notification notification = new Notification();
            // getIdentifier takes resource names without an extension, so "app_icon.png" becomes
            // "app_icon"; a result of 0 means there is no such drawable and the icon stays unset.
            String fileName = FilenameUtils.getBaseName("app_icon.png");
            int resID = context.getResources().getIdentifier(fileName , "drawable", context.getPackageName());
            if(resID != 0){
                notification.icon = resID;
            }

            notification.tickerText = message;
         
            //Intentを作成
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getApplicationInfo().packageName);

            ApplicationInfo ai;
            try
            {
                ai = pm.getApplicationInfo(context.getPackageName(), 0);
            }
            catch (final PackageManager.NameNotFoundException e)
            {
                ai = null;
            }
            final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
         
            //PendingIntentを作成
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
         
            //通知タップしたときの詳細情報とえインテントを設定
            notification.setLatestEventInfo(context, applicationName, message, pendingIntent);

            notification.flags |= Notification.FLAG_AUTO_CANCEL; // 自動でキャンセルする
         
            //通知を管理クラスを通して通知する (one id per message text, so each due message shows)
            mNotificationManager.notify(message.hashCode(), notification);
         }
    }
}
