// Stand-in for the Facebook SDK's AppEventsLogger (the SDK is not in this build): app events go to
// the log.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        // Logged locally only, whereas the SDK uploads events.
        Log.i("AppEventsLogger", eventName + " " + parameters);
    }
}
