/*
 * Base application that sets up the framework's shared singletons once the app process starts.
 * onCreate calls initSingletons, which initialises preferences and AppInstance, subscribes to the
 * logout events, then sets up logging, display, analytics, notifications and string formatters,
 * and finally sends the "init" call to the external modules. Subclasses supply app-specific parts
 * through the abstract getters and can override the logout and language hooks, which do nothing
 * here.
 */
package com.qualavik.appframework.base;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.qualavik.appframework.analytics.AnalyticsAdapter;
import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.billing.InAppAdapter;
import com.qualavik.appframework.data.formatter.CommaFormatter;
import com.qualavik.appframework.data.formatter.EulRulFormatter;
import com.qualavik.appframework.data.formatter.EunNunFormatter;
import com.qualavik.appframework.data.formatter.IGaFormatter;
import com.qualavik.appframework.data.formatter.LowerFormatter;
import com.qualavik.appframework.data.formatter.StringFormatter;
import com.qualavik.appframework.data.formatter.UpperFormatter;
import com.qualavik.appframework.network.ProtocolHandler;
import com.qualavik.appframework.notification.FCMMessageHandler;
import com.qualavik.appframework.notification.NotificationMngr;
import com.qualavik.appframework.pattern.EventDispatcher;
import com.qualavik.appframework.popup.CommonPopupHandler;
import com.qualavik.appframework.util.DisplayUtil;
import com.qualavik.appframework.util.Logger;
import com.qualavik.appframework.util.PrefUtil;

public abstract class BaseApplication extends Application {
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Everything the app needs is set up here, before any activity is created.
        initSingletons();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The Android runtime calls attachBaseContext before onCreate, so installing MultiDex here
        // makes classes from the secondary dex files loadable when initSingletons runs.
        MultiDex.install(this);
    }

    protected void initSingletons() {
        // Preferences are initialised first, so the canLog lookup further down happens after that
        // setup.
        PrefUtil.initPref(this);

        // The same AppInstance stays in inst so the external-module call at the end goes through
        // it.
        AppInstance inst = AppInstance.getInstance();
        inst.init(this);

        // 10002: pre-logout event, 10003: post-logout event
        EventDispatcher.getInstance().registerObserver(10002, new EventDispatcher.OnEventDispatchedListener() {
            @Override
            public void onEventDispatched(int code, Object extra) {
                handleOnPreLogout();
            }
        });
        EventDispatcher.getInstance().registerObserver(10003, new EventDispatcher.OnEventDispatchedListener() {
            @Override
            public void onEventDispatched(int code, Object extra) {
                handleOnPostLogout();
            }
        });

        // A stored "canLog" flag takes priority; when none is saved, logging follows
        // isDebuggable().
        boolean canLog = PrefUtil.getConfigBool(this, "canLog", isDebuggable());
        Logger.init(getAppName(), canLog);

        DisplayUtil.init(this);

        // A null array means no adapters, but AnalyticsManager.init still runs. All adapters are
        // registered before that init call.
        AnalyticsAdapter[] analyticsAdapters = getAnalyticsAdapters();
        if(analyticsAdapters != null) {
            for (AnalyticsAdapter adapter : analyticsAdapters)
                AnalyticsManager.getInstance().registerAnalyticsAdapter(adapter);
        }
        AnalyticsManager.getInstance().init(this);

        NotificationMngr.getInstance().init(this);

        // Subclasses can override initStringFormatters to add keys or replace them.
        initStringFormatters();

        // This is the last step, so the modules are told to start only after every singleton above
        // is set up; no extra argument is passed.
        inst.callExtModuleHandler(ExtModule.EXT_MODULE_HANDLER_INIT, null);
    }

    protected void initStringFormatters() {
        StringFormatter.registerFormatter("comma", new CommaFormatter());
        StringFormatter.registerFormatter("iga", new IGaFormatter());
        StringFormatter.registerFormatter("eunnun", new EunNunFormatter());
        StringFormatter.registerFormatter("eulrul", new EulRulFormatter());
        StringFormatter.registerFormatter("lower", new LowerFormatter());
        StringFormatter.registerFormatter("upper", new UpperFormatter());
    }

    protected abstract boolean isDebuggable();
    protected abstract String getAppName();
    protected abstract String getMemberUid();
    protected abstract String getAppResString(int errorType);

    protected abstract ProtocolHandler getProtocolHandler();
    protected abstract InAppAdapter getInAppAdapter();
    protected abstract AnalyticsAdapter[] getAnalyticsAdapters();
    protected abstract CommonPopupHandler getCommonPopupHandler();
    protected abstract FCMMessageHandler getFCMMessageHandler();
    /**
     * Returns null unless a subclass overrides it to supply modules.
     */
    protected ExtModule[] getExternalModules() { return null; }

    /**
     * Runs on event 10002 through the observer registered in initSingletons; empty by default.
     */
    protected void handleOnPreLogout() {
    }

    protected void handleOnPostLogout() {
    }

    protected void handleOnLanguageChanged(final String prevLanguage, final String nextLanguage) {
    }
}
