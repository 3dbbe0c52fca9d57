/*
 * Loading popup whose look comes from the popup_loading layout. It hands BaseLoadingPopupView the
 * layout id and the id of the loading_image view inside it, so both ids must belong to the same
 * layout.
 */
package com.qualavik.appframework.base;

import android.content.Context;

import com.qualavik.appframework.R;
import com.qualavik.appframework.popup.BaseLoadingPopupView;
import com.qualavik.appframework.popup.LightPopupViewController;

/**
 * popup_loading 레이아웃을 사용하는 로딩 팝업
 */
public class LoadingPopupView extends BaseLoadingPopupView {

    public LoadingPopupView(Context context, LightPopupViewController controller) {
        super(context, controller);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_loading;
    }

    @Override
    protected int getAnimControlId() {
        return R.id.loading_image;
    }
}
