/*
 * Receives each BaseActivity lifecycle callback with the activity passed in, plus permission and
 * activity results. Both result methods return a boolean, so the first handler that claims a
 * result keeps it from the others.
 */
package com.qualavik.appframework.base;

import android.content.Intent;
import android.os.Bundle;

/**
 * BaseActivity 의 생명주기와 결과 이벤트를 전달받는 핸들러
 */
public interface ActivityEventHandler {

    void handleOnStart(BaseActivity context);

    void handleOnRestoreInstanceState(BaseActivity context, Bundle savedInstanceState);

    void handleOnSaveInstanceState(BaseActivity context, Bundle savedInstanceState);

    void handleOnResume(BaseActivity context);

    void handleOnPause(BaseActivity context);

    void handleOnStop(BaseActivity context);

    void handleOnDestroy(BaseActivity context);

    /**
     * Returns true when the result was consumed, so no other handler sees it.
     */
    boolean handleOnRequestPermissionsResult(BaseActivity context, int requestCode, String[] permissions, int[] grantResults);

    /**
     * Same rule as the permission result: PhotoSelector, for one, returns true only for its own
     * request code.
     */
    boolean handleOnActivityResult(BaseActivity context, int requestCode, int resultCode, Intent data);
}
