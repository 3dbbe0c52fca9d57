/*
 * Configures the shared BaseApplication framework for this game by overriding its factory hooks.
 * These hooks supply the server protocol handler, popup handler, Google in-app billing adapter,
 * the Firebase and Facebook analytics adapters, error strings and the member uid. The FCM handler
 * turns incoming push data into a notification that opens the main puzzle activity, and it can
 * first report a purchase-style analytics event. Singleton setup also loads the native "game"
 * library.
 */
package com.ValteVik;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ValteVik.RMSingle.R;
import com.ValteVik.RMSingle.RuneMasterPuzzle;
import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.base.ApplepieProtocolHandler;
import com.qualavik.appframework.base.BaseApplication;
import com.qualavik.appframework.base.HellopetPopupHandler;
import com.qualavik.appframework.base.RawDataBase;
import com.qualavik.appframework.billing.InAppAdapter;
import com.qualavik.appframework.facebookoauthadapter.FacebookAnalyticsAdapter;
import com.qualavik.appframework.firebaseanalyticsadapter.FirebaseAnalyticsAdapter;
import com.qualavik.appframework.googleinappadapter.GoogleInAppAdapter;
import com.qualavik.appframework.network.JSONCommand;
import com.qualavik.appframework.network.ProtocolHandler;
import com.qualavik.appframework.notification.FCMMessageHandler;
import com.qualavik.appframework.notification.NotificationData;
import com.qualavik.appframework.notification.NotificationMngr;
import com.qualavik.appframework.popup.CommonPopupHandler;
import com.qualavik.appframework.util.AppUtil;
import com.qualavik.appframework.util.PrefUtil;

import java.util.Map;

public class MyApplication extends BaseApplication {

    @Override
    protected boolean isDebuggable() {
        return false;
    }

    @Override
    protected String getAppName() {
        return "RuneMaster";
    }

    @Override
    protected ProtocolHandler getProtocolHandler() {
        // Builds the protocol handler from the installed app version, the game server host and an
        // empty RawDataBase.
        return new ApplepieProtocolHandler(AppUtil.getAppVersion(this), "v30.gameserver.example", new RawDataBase() {}) {
            @Override
            public boolean needPending(JSONCommand command) {
                // Returns false for every command.
                return false;
            }
        };
    }

    @Override
    protected CommonPopupHandler getCommonPopupHandler() {
        return new HellopetPopupHandler();
    }

    @Override
    protected InAppAdapter getInAppAdapter() {
        return new GoogleInAppAdapter();
    }

    @Override
    protected String getAppResString(int errCode) {
        // Maps framework error codes 1 to 3 to localized messages. Any other code returns null.
        switch (errCode) {
            case 1: return getString(R.string.json_err_no_connection);
            case 2: return getString(R.string.json_err_server_error);
            case 3: return getString(R.string.json_err_invalid_format);
        }
        return null;
    }

    @Override
    protected AnalyticsAdapter[] getAnalyticsAdapters() {
        return new AnalyticsAdapter[] {
            new FirebaseAnalyticsAdapter(),
            new FacebookAnalyticsAdapter()
        };
    }

    @Override
    protected FCMMessageHandler getFCMMessageHandler() {
        return new FCMMessageHandler() {
            @Override
            protected NotificationData parseFCMMessage(Map<String, String> data) {
                //check fbEvent
                String fbEvent = data.get("fbEvent");
                if (fbEvent != null) {
                    // The value defaults to 1 when "amount" is missing. A value that fails to
                    // parse also leaves it at 1, because the exception is swallowed.
                    double amount = 1f;
                    try {
                        String s = data.get("amount");
                        if (s != null) amount = Double.valueOf(s);
                    } catch (Throwable e) {
                    }

                    //report event to analytics
                    Bundle b = new Bundle();
                    b.putDouble("value", amount);
                    // The event value is always reported in KRW.
                    b.putString("currency", "KRW");
                    AnalyticsManager.getInstance().reportEvent(fbEvent, b);
                }


                Context context = AppInstance.getInstance().getContext();
                Intent intent = new Intent(context, RuneMasterPuzzle.class);
                // The notification opens the puzzle activity in a fresh task, which clears any
                // activities already running in it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                String title = data.get("title");
                if (title == null) title = MyApplication.this.getString(R.string.app_name);
                String body = data.get("message");
                // A push without a "message" produces no notification. A missing "title" falls
                // back to the app name instead.
                if (body == null) return null;
                NotificationData nd = new NotificationData(R.drawable.icon, title, body, null, NotificationMngr.IntentType.Activity, intent);

                String notiId = data.get("group");
                // The id is the hash of "group", or of the body when there is no group. So
                // messages with the same group, or with identical bodies and no group, share one
                // id.
                if (notiId == null) notiId = body;
                nd.setNotiId(notiId.hashCode());

                return nd;
            }
        };
    }

    @Override
    protected String getMemberUid() {
        // Returns null when the "memberUid" preference has not been stored.
        return PrefUtil.getStrValue(this, "memberUid", null);
    }

    @Override
    protected void initSingletons() {
        super.initSingletons();
        // Loads the native library "game" only after the base singletons are set up.
        System.loadLibrary("game");
    }
}
