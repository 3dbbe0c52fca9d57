package com.qualavik.appframework.notification;

import android.app.Notification;
import android.content.Context;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.util.Logger;

import java.util.Map;

/**
 * FCM(Firebase)으로 전송된 데이터를 처리하는 클래스
 *
 */
public abstract class FCMMessageHandler {

    /**
     * Entry point for one FCM payload. Every pair is logged only when logging is on. A null from
     * parseFCMMessage shows nothing.
     */
    public void handleFCMMessage(Map<String, String> data) {

        if (Logger.canLog) {
            Logger.writeLog("FCM Message Received");
            for (String key : data.keySet()) {
                Logger.writeLog(key + " : " + data.get(key));
            }
        }

        try {
            NotificationData notiData = parseFCMMessage(data);
            if (notiData != null) {
                Context context = AppInstance.getInstance().getContext();
                Notification noti = createNotification(context, notiData);
                NotificationMngr.getInstance().showNotification(context, noti, notiData.getNotiId());
            }
        } catch (Throwable ex) {
            Logger.writeLog(Logger.TAG_FCM, "handleFCMMessage : " + ex);
        }
    }

    /**
     * FCM메시지를 파싱하여 NotificationData객체를 반환
     * @param data FCM 메시지 데이터
     * @return NotificationData객체 (알림을 표시하지 않을 경우 null)
     */
    protected abstract NotificationData parseFCMMessage(Map<String, String> data);

    /**
     * NotificationData객체로 Notification을 생성하여 반환
     * 이 메소드를 오버라이드해서 추가적인 정보를 설정할 수 있음
     */
    protected Notification createNotification(Context context, NotificationData notiData) {
        return NotificationMngr.getInstance().createNotification(context, notiData);
    }
}
