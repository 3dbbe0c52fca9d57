/*
 * Sends analytics reports to Firebase Analytics through the context held by AppInstance, not the
 * one given to init.
 */
package com.qualavik.appframework.firebaseanalyticsadapter;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.qualavik.appframework.base.AppInstance;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsAdapter implements AnalyticsAdapter {
    @Override
    public boolean init(Context context) {
        // Reports success without any setup and without keeping the given context.
        return true;
    }

    @Override
    public void reportScreen(String screenName) {
        Bundle bundle = new Bundle();
        // A screen view is logged as a "view_screen" event, with the screen name stored under
        // "name".
        bundle.putString("name", screenName);
        FirebaseAnalytics.getInstance(AppInstance.getInstance().getContext()).logEvent("view_screen", bundle);
    }

    @Override
    public void reportEvent(String event, Bundle params) {
        // The event name and params go to Firebase as they are.
        FirebaseAnalytics.getInstance(AppInstance.getInstance().getContext()).logEvent(event, params);
    }

}
