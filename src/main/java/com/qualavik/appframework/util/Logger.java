/*
 * Static logging helper that writes debug lines to logcat and, when broadcasting is turned on,
 * also sends each tagged line as an Intent broadcast. init must run first: it builds every
 * category tag from the app name and sets the canLog switch, which every write method checks
 * before doing anything. setBroadCastIntent sets the action Intent and the Context that
 * writeLog(tag, msg) later uses to send. writeBundleLog walks a Bundle through writeLog, so its
 * lines follow the same switch and broadcast path.
 */
package com.qualavik.appframework.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qualavik.appframework.base.AppInstance;

import java.util.Set;

/**
 * 로그를 출력해주는 유틸리티
 */
public class Logger {
    /**
     * Every TAG_ field is null until init runs; init sets each one to the app name plus a fixed
     * suffix, so "MyApp" gives TAG_COMM "MyApp_Comm".
     */
    public static String TAG_COMM;
    public static String TAG_IAB;
    public static String TAG_PREF;
    public static String TAG_SENSOR;
    public static String TAG_ALARM;
    public static String TAG_CACHE;
    public static String TAG_FCM;
    public static String TAG_DATABIND;
    public static String TAG_PET;
    public static String TAG_STATE;
    public static String TAG_EVENT;
    public static String TAG_SPEECH;
    public static String TAG_RES;
    public static String TAG_TOUCH;
    public static String TAG_LAUNCHER;
    public static String TAG_COUNTER;
    public static String TAG_STATUS;
    public static String TAG_THREAD;
    public static String TAG_CONTROL;
    public static String TAG_USER;
    public static String TAG_MIGRATE;
    public static String TAG_TEST;
    public static String TAG_APP_STAT;
    public static String TAG_PERSISTENT;

    /**
     * Until init replaces it, the "_General" tag of writeLog(String) becomes "Logger_General".
     */
    static String appName = "Logger";
    /**
     * When false, no method logs or broadcasts anything.
     */
    public static boolean canLog = true;

    public static void init(String appName, boolean canLog) {
        Logger.appName = appName;

        TAG_COMM = appName + "_Comm";
        TAG_IAB = appName + "_IAB";
        TAG_PREF = appName + "_Pref";
        TAG_SENSOR = appName + "_Sensor";
        TAG_ALARM = appName + "_Alarm";
        TAG_CACHE = appName + "_Cache";
        TAG_FCM = appName + "_FCM";
        TAG_DATABIND = appName + "_DataBind";
        TAG_PET = appName + "_Pet";
        TAG_STATE = appName + "_State";
        TAG_EVENT = appName + "_Event";
        TAG_SPEECH = appName + "_Speech";
        TAG_RES = appName + "_Res";
        TAG_TOUCH = appName + "_Touch";
        TAG_LAUNCHER = appName + "_Launcher";
        TAG_COUNTER = appName + "_Counter";
        TAG_STATUS = appName + "_Status";
        TAG_THREAD = appName + "_Thread";
        TAG_CONTROL = appName + "_Control";
        TAG_USER = appName + "_User";
        TAG_MIGRATE = appName + "_Migrate";
        TAG_TEST = appName + "_Test";
        TAG_APP_STAT = appName + "_AppStat";
        TAG_PERSISTENT = appName + "_Persistent";

        Logger.canLog = canLog;
    }

    /**
     * Writes to logcat and, while a broadcast action is set, also sends the tag and message as the
     * "tag" and "log" extras, on a copy of the one Intent, so threads logging at once don't mix
     * their extras.
     */
    public static void writeLog(String tag, String msg) {
        // Returning here also stops the broadcast below, not only the logcat line.
        if (canLog == false) return;

        Log.d(tag, msg);

        // A non-null template exists only after setBroadCastIntent was called with a non-null
        // action.
        if (broadCastIntent != null) {
            Intent intent = new Intent(broadCastIntent);
            intent.putExtra("tag", tag);
            intent.putExtra("log", msg);
            // Sends with the Context captured in setBroadCastIntent.
            context.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the two-argument form, this one never broadcasts.
     */
    public static void writeLog(String msg) {
        if (canLog == false) return;

        Log.d(appName + "_General", msg);
    }

    /**
     * Nested Bundles are logged recursively with the same tag and no indent: a "key : " line, then
     * the inner entries, so depth is not shown in the output.
     */
    public static void writeBundleLog(String tag, Bundle bundle) {
        if (canLog == false) return;

        if (bundle == null) {
            // A null Bundle still produces a line, so callers can see that it was null.
            writeLog(tag, "Null Bundle");
            return;
        }
        Set<String> keys = bundle.keySet();
        for (String key: keys) {
            Object value = bundle.get(key);
            if (value instanceof Bundle) {
                writeLog(tag, key + " : ");
                writeBundleLog(tag, (Bundle) value);
            }
            else {
                // String.valueOf turns a null value into the text "null" rather than failing.
                writeLog(tag, key + " : " + String.valueOf(bundle.get(key)));
            }
        }
    }

    /**
     * Template holding only the action; null means writeLog does not broadcast.
     */
    public static Intent broadCastIntent = null;
    public static Context context = null;

    /**
     * A null action turns broadcasting off and leaves context as it was; a non-null action
     * replaces the template with a new Intent carrying just that action.
     */
    public static void setBroadCastIntent(String action) {
        if (action == null) {
            broadCastIntent = null;
            return;
        }

        // The application's Context must be available from AppInstance before broadcasting is
        // turned on.
        context = AppInstance.getInstance().getContext();
        Intent intent = new Intent();
        intent.setAction(action);

        broadCastIntent = intent;
    }

    public static String getAppName() {
        return appName;
    }

    /**
     * Returns null while broadcasting is off.
     */
    public static String getBroadCastAction() {
        if (Logger.broadCastIntent == null) return null;
        return Logger.broadCastIntent.getAction();
    }
}
