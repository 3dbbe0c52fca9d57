/*
 * App-level base that supplies the popup handler, maps error codes 1 to 3 to the no-connection,
 * server-error and invalid-format strings, and turns debugging off.
 */
package com.qualavik.appframework.base;

import com.qualavik.appframework.R;
import com.qualavik.appframework.popup.CommonPopupHandler;

public abstract class HellopetApplication extends BaseApplication {

    @Override
    protected CommonPopupHandler getCommonPopupHandler() {
        return new HellopetPopupHandler();
    }

    @Override
    protected String getAppResString(int errorType) {
        switch(errorType) {
            case 1 :
                return getString(R.string.json_err_no_connection);
            case 2 :
                return getString(R.string.json_err_server_error);
            case 3 :
                return getString(R.string.json_err_invalid_format);
        }
        // Any other error type gives null.
        return null;
    }

    @Override
    protected boolean isDebuggable() {
        // With false, logging is off unless the stored "canLog" flag turns it on.
        return false;
    }
}
