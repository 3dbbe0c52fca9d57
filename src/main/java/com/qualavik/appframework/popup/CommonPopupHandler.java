/*
 * Supplies the app's common popup looks: default dialog types, the config for each type, and the
 * inline loading view and loading popup.
 */
package com.qualavik.appframework.popup;

import android.view.View;
import android.view.ViewGroup;

import com.qualavik.appframework.base.BaseActivity;

/**
 * 앱에서 공통으로 사용하는 팝업의 모양을 제공한다
 */
public interface CommonPopupHandler
{
	int getDefaultDialogType(boolean bOkOnly);

	int getDefaultEditDialogType();

	DialogPopupConfig getDialogPopupConfig(int dialogType);

	View createLoadingView(ViewGroup parent);

	BaseLoadingPopupView createLoadingPopupView(BaseActivity activity);
}
