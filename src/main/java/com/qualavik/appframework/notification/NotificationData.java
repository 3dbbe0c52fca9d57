/*
 * Content of one notification for NotificationMngr. The image file is decoded into a bitmap when
 * the object is built, and the id is set separately.
 */
package com.qualavik.appframework.notification;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * NotificationMngr 로 표시할 알림의 내용
 */
public class NotificationData {

    int smallIconId;
    String title;
    String message;
    /**
     * Sound and lights by default, without vibration.
     */
    int notiDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
    Bitmap bitmap;
    NotificationMngr.IntentType intentType;
    Intent intent;
    /**
     * Stays 0 until setNotiId is called.
     */
    int notiId;

    /**
     * @param imagePath 큰 아이콘으로 보여줄 이미지 파일 경로, 없으면 null
     */
    public NotificationData(int smallIconId, String title, String message, String imagePath, NotificationMngr.IntentType intentType, Intent intent) {
        this.smallIconId = smallIconId;
        this.title = title;
        this.message = message;
        // decodeFile gives null for a missing or undecodable file, so the notification then simply
        // has no large image.
        if (imagePath != null) bitmap = BitmapFactory.decodeFile(imagePath);
        this.intentType = intentType;
        this.intent = intent;
    }

    public int getNotiId() {
        return notiId;
    }

    public void setNotiId(int notiId) {
        this.notiId = notiId;
    }
}
