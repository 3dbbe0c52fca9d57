/*
 * Activity event handler that does nothing, so subclasses override only the callbacks they need.
 * Both result callbacks return false.
 */
package com.qualavik.appframework.base;

import android.content.Intent;
import android.os.Bundle;

public class SimpleActivityEventHandler implements ActivityEventHandler {

    @Override
    public void handleOnStart(BaseActivity context) {
    }

    @Override
    public void handleOnRestoreInstanceState(BaseActivity context, Bundle savedInstanceState) {
    }

    @Override
    public void handleOnSaveInstanceState(BaseActivity context, Bundle savedInstanceState) {
    }

    @Override
    public void handleOnResume(BaseActivity context) {
    }

    @Override
    public void handleOnPause(BaseActivity context) {
    }

    @Override
    public void handleOnStop(BaseActivity context) {
    }

    @Override
    public void handleOnDestroy(BaseActivity context) {
    }

    @Override
    public boolean handleOnRequestPermissionsResult(BaseActivity context, int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    @Override
    public boolean handleOnActivityResult(BaseActivity context, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
