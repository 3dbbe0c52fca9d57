/*
 * Minimal BaseActivity subclass for tests: static fields let a test decide, before the activity is
 * built, whether content is initialised and which video ad adapters are offered. Photo and in-app
 * callbacks are logged as strings into calls and then passed on to BaseActivity, so the
 * framework's own handling still runs. Several overrides do nothing but make protected members
 * public so tests can call them. The statics outlive any one activity, so each test sets or clears
 * them itself.
 */
package com.qualavik.appframework.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qualavik.appframework.ad.video.VideoAdAdapter;
import com.qualavik.appframework.billing.InAppAdapter;
import com.qualavik.appframework.photo.PhotoSelector;
import com.qualavik.appframework.popup.BasePopupController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A BaseActivity with no layout of its own, for tests; it records what the framework hands it. */
public class PlainActivity extends BaseActivity {

    /**
     * Returned by getVideoAdAdapters, so a test must assign it before building the activity; null
     * means no adapters.
     */
    public static VideoAdAdapter[] nextVideoAdAdapters;
    /**
     * When true, preInitContentView returns false and content setup is left for a later
     * executeInitContentView call.
     */
    public static boolean deferContent;
    /**
     * Entries are appended in callback order, so tests compare the whole list to check both order
     * and count.
     */
    public final List<String> calls = new ArrayList<>();

    @Override
    protected int getContentLayoutId() {
        // 0 stands for no layout resource; the activity keeps the default empty content frame.
        return 0;
    }

    @Override
    protected String getScreenName() {
        return "Plain";
    }

    @Override
    protected void initContentView() {
    }

    @Override
    protected boolean preInitContentView(Bundle savedInstanceState) {
        return !deferContent;
    }

    @Override
    public void executeInitContentView() {
        super.executeInitContentView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected VideoAdAdapter[] getVideoAdAdapters() {
        return nextVideoAdAdapters;
    }

    @Override
    public void connectDataBinds() {
        super.connectDataBinds();
    }

    public int popupCount() {
        // The cast throws ClassCastException if the popup controller is not a BasePopupController.
        return ((BasePopupController) getPopupController()).getPopupCount();
    }

    @Override
    protected boolean handleOnSelectPhotoResult(PhotoSelector selector, int requestId, boolean success, Uri[] photoUris) {
        calls.add("photo " + requestId + " " + success + " " + (photoUris == null ? null : Arrays.asList(photoUris)));
        return super.handleOnSelectPhotoResult(selector, requestId, success, photoUris);
    }

    @Override
    public void onInAppAdapterInitResult(InAppAdapter adapter, InAppAdapter.InAppState state) {
        calls.add("state " + state);
        super.onInAppAdapterInitResult(adapter, state);
    }

    @Override
    public void onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean success) {
        calls.add("purchase " + success);
        super.onInAppAdapterPurchaseResult(adapter, success);
    }

    @Override
    public void onInAppAdapterInventoryResult(InAppAdapter adapter, boolean success) {
        calls.add("inventory " + success);
        super.onInAppAdapterInventoryResult(adapter, success);
    }
}
