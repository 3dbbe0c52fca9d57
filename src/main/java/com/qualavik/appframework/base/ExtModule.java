/*
 * Pairs an adapter class with a Bundle of start-up values, and defines the handler names ("init",
 * "onCreate", "onStart", "onStop") that are used when external modules are called. BaseApplication
 * sends the "init" name.
 */
package com.qualavik.appframework.base;

import android.os.Bundle;

public class ExtModule {

    public static final String EXT_MODULE_HANDLER_INIT = "init";
    public static final String EXT_MODULE_HANDLER_ACTIVITY_ON_CREATE = "onCreate";
    public static final String EXT_MODULE_HANDLER_ACTIVITY_ON_START = "onStart";
    public static final String EXT_MODULE_HANDLER_ACTIVITY_ON_STOP = "onStop";

    /**
     * Package-private, so code in the base package can read these fields directly instead of using
     * the getters.
     */
    Class adapterClass;
    Bundle initBundle;

    public ExtModule(Class adapterClass, Bundle initBundle) {
        this.adapterClass = adapterClass;
        this.initBundle = initBundle;
    }

    /**
     * A shortcut for modules that need only one string value. It builds a new Bundle that holds
     * just that key.
     */
    public ExtModule(Class adapterClass, String initBundleKey, String initBundleValue) {
        this.adapterClass = adapterClass;
        this.initBundle = new Bundle();
        this.initBundle.putString(initBundleKey, initBundleValue);
    }

    public Class getAdapterClass() {
        return adapterClass;
    }

    public Bundle getInitBundle() {
        return initBundle;
    }
}
