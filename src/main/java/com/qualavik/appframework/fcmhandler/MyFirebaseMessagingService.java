package com.qualavik.appframework.fcmhandler;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;
import com.qualavik.appframework.pattern.EventDispatcher;
import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.PrefUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Anything thrown while this method runs is caught and logged, so the callback itself
        // never throws.
        try {
            // The handler runs from the command's completion listener, not directly here; the data
            // map is passed along as the command's data.
            DelayedCommand cmd = new DelayedCommand(0);
            cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command cmd) {
                    Map<String,String> data = (Map<String,String>)cmd.getData();
                    AppInstance.getInstance().getFCMMessageHandler().handleFCMMessage(data);
                }
            });

            // Fill missing title/message from the notification payload
            Map<String,String> data = remoteMessage.getData();
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // Keys already present in the data payload take precedence over the notification title
            // and body; a data-only push goes on as it is.
            if (notification != null && !data.containsKey("title")) {
                data.put("title", notification.getTitle());
            }
            if (notification != null && !data.containsKey("message")) {
                data.put("message", notification.getBody());
            }

            cmd.setData(data);
            cmd.execute();
        }
        catch (Throwable t) {
            Logger.writeLog(Logger.TAG_FCM, "onMessageReceived : " + t);
        }
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Logger.writeLog(Logger.TAG_FCM, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        // On completion the token is stored under "FCMToken" before event 10005 is dispatched, so
        // listeners can read the saved value.
        DelayedCommand cmd = new DelayedCommand(1);
        cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                String token = (String) cmd.getData();

                PrefUtil.setConfigString(AppInstance.getInstance().getContext(), "FCMToken", token);

                EventDispatcher.getInstance().dispatchEvent(10005, token);
            }
        });
        cmd.setData(token);
        cmd.execute();
    }
}
