/*
 * Builds and posts Android status-bar notifications through one shared instance. init registers a
 * default channel on API 26 and later. createNotification turns a title, message, icons, defaults
 * and a target Intent into an auto-cancelling big-text notification whose tap runs a PendingIntent
 * of the requested kind. The showNotification overloads build from NotificationData when needed
 * and post with NotificationManager.notify under the data's id.
 */
package com.qualavik.appframework.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.qualavik.appframework.R;
import com.qualavik.appframework.util.StringUtil;

/**
 * 메시지 수신 시 Notification 방식으로 표시하는 유틸 클래스
 */
public class NotificationMngr {
    NotificationChannel channel;
    static NotificationMngr instance;
    String defChannelId;

    public static NotificationMngr getInstance()
    {
        // The instance is created on the first call and reused afterwards.
        if (instance == null) instance = new NotificationMngr();
        return instance;
    }

    /**
     * 안드로이드 8 이상은 Notification Channel을 생성해야 함
     */
    public void init(Context cx) {
        // Notification channels exist only from API 26, so on older devices channel stays null and
        // no channel id is set later.
        if (Build.VERSION.SDK_INT >= 26)
        {
            defChannelId = cx.getString(R.string.default_notification_channel_id);
            String name = cx.getString(R.string.channel_name_default);
            channel = new NotificationChannel(defChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            try {
                NotificationManager nmgr = (NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);
                // A failure while registering the channel is only printed, and the channel field
                // stays set.
                nmgr.createNotificationChannel(channel);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public enum IntentType { Activity, Receiver, Service };

    public Notification createNotification(Context cx, int smallIconId, String title, String msg,
                                           int notiDefaults, Bitmap logoImg, IntentType iType, Intent intent)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(cx, cx.getString(R.string.default_notification_channel_id));
        builder.setDefaults(notiDefaults)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setTicker(msg);
        if (!StringUtil.isEmpty(title)) {
            builder.setContentTitle(title);
        }
        // The sound URI is added only when notiDefaults contains the DEFAULT_SOUND bit; for
        // example, DEFAULT_ALL includes it, while DEFAULT_VIBRATE alone does not.
        if ((notiDefaults & Notification.DEFAULT_SOUND) != 0) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(uri);
        }
        if (channel != null) builder.setChannelId(defChannelId);
        if (logoImg != null) {
            builder.setLargeIcon(logoImg);
        }

        builder.setSmallIcon(smallIconId);

        // Each PendingIntent uses the current time, cut to an int, as its request code, so
        // repeated notifications normally get separate intents instead of overwriting one another.
        // A null iType makes this switch throw a NullPointerException.
        switch (iType)
        {
            case Activity:
                builder.setContentIntent(PendingIntent.getActivity(cx, (int)System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                break;
            case Receiver:
                builder.setContentIntent(PendingIntent.getBroadcast(cx, (int)System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                break;
            case Service:
                builder.setContentIntent(PendingIntent.getService(cx, (int)System.currentTimeMillis(), intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        return builder.build();
    }

    public Notification createNotification(Context cx, NotificationData notiData) {

        return createNotification(cx, notiData.smallIconId, notiData.title, notiData.message,
                notiData.notiDefaults, notiData.bitmap, notiData.intentType, notiData.intent);
    }

    public void showNotification(Context context, NotificationData data) {
        showNotification(context, createNotification(context, data), data.getNotiId());
    }

    public void showNotification(Context context,  long time, NotificationData data) {
        Notification noti = createNotification(context, data);
        // Overrides the timestamp shown on the notification with the caller's time.
        noti.when = time;
        showNotification(context, noti, data.getNotiId());
    }

    public void showNotification(Context context, Notification noti, int notiId) {
        NotificationManager nmgr = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that notification.
        nmgr.notify(notiId, noti);
    }

}
