/*
 * Owns the activity that LightPopupViews are added to and dismissed from.
 */
package com.qualavik.appframework.popup;

import com.qualavik.appframework.base.BaseActivity;

/**
 * LightPopupView 들을 화면에 붙이고 떼는 컨트롤러
 */
public interface LightPopupViewController
{
	BaseActivity getActivity();

	void addPopupView(LightPopupView popupView);

	void dismissPopupView(LightPopupView popupView);
}
