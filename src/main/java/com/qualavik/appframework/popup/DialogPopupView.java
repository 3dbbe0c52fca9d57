/*
 * Builds a common alert-style popup from a DialogPopupConfig looked up by id. It inflates that
 * config's layout, fills in the title and message, and wires up to three buttons. Button clicks,
 * back presses and background taps all end in handleOK, handleCancel or handleMiddle, which call
 * the listener, set hasFired and close the popup. An outside dismiss() made while hasFired is
 * still false is routed into handleCancel first, so the cancel callback still runs.
 */
package com.qualavik.appframework.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.popup.DialogPopupConfig.PopupButtonType;
import com.qualavik.appframework.util.SimpleOnClickListener;
import com.qualavik.appframework.util.StringUtil;

/**
 * 공통 다이얼로그 팝업
 */
public class DialogPopupView extends LightPopupView
{
	/**
	 * Set once a button handler has run; dismiss() checks it to choose between firing a cancel and
	 * actually tearing the popup down.
	 */
	boolean hasFired;
	
	// 팝업 호출 파라미터
	String title;
	String message;
	DialogInterface.OnClickListener oklistener;
	DialogInterface.OnClickListener cancellistener;
	DialogInterface.OnClickListener bgCancellistener;
	DialogInterface.OnClickListener middlelistener;
		
	DialogPopupConfig popupConfig;
	
	public DialogPopupView(Context context,  LightPopupViewController controller, int dialogConfigId, String title, String message,
						   DialogInterface.OnClickListener oklistener, DialogInterface.OnClickListener cancellistener, DialogInterface.OnClickListener middlelistener)
	{
		super(context, controller);
		
		this.title = title;
		this.message = message;
		this.oklistener = oklistener;
		this.cancellistener = cancellistener;
		// By default the background cancel listener is the plain cancel listener;
		// setBgCancellistener can give non-user cancels a separate callback.
		this.bgCancellistener = cancellistener;
		this.middlelistener = middlelistener;
		supportAnimation = true;
		aniDuration = 150;
		
		// The popup's cancellable flag mirrors the config's setting.
		popupConfig = AppInstance.getInstance().getCommonPopupHandler().getDialogPopupConfig(dialogConfigId);
		setCancellable(popupConfig.isCancellable());
	}
	
	/**
	 * 하위 클래스에서 설정을 직접 채울 때 사용하는 생성자
	 */
	protected DialogPopupView(Context context, LightPopupViewController controller)
	{
		// Leaves popupConfig unset, so a subclass must assign it before getContentView or
		// handleBackgroundCancel runs.
		super(context, controller);
	}
	
	@Override
	public void dismiss()
	{
		// A dismiss before any handler fired becomes a cancel; handleCancel sets hasFired and
		// closes the popup.
		if (!hasFired)
		{
			// ok 가 호출되기전에 dismiss 가 된 상태이다
			// cancel 호출한다
			handleCancel(false);
		}
		else
		{
			// 외부적으로 사용되지 않도록 한다.
			oklistener = null;
			// Listeners are dropped before super.dismiss, so no callback can run after the popup
			// is gone.
			cancellistener = null;
			bgCancellistener = null;
			middlelistener = null;

			super.dismiss();
		}
	}
		
	@Override
	public void handleBackgroundCancel()
	{
		if (!isCancellable || blockBackgroundCancel)
			return;
		// A single-button dialog has no cancel button, so a background tap counts as OK.
		if (popupConfig.isSingleButton())
			handleOK(false);
		else
			handleCancel(false);
	}
	
	public View getView()
	{
		return contentView;
	}

	public DialogInterface.OnClickListener getBgCancellistener() {
		return bgCancellistener;
	}

	public void setBgCancellistener(DialogInterface.OnClickListener bgCancellistener) {
		this.bgCancellistener = bgCancellistener;
	}

	@Override
	protected View getContentView()
	{
		int layoutId = popupConfig.getLayoutId();
		View dlg = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		initTextView(dlg, popupConfig.getTitleId(), title);
		initTextView(dlg, popupConfig.getMessageId(), message);
		initButton(dlg, PopupButtonType.OK);
		initButton(dlg, PopupButtonType.Cancel);
		initButton(dlg, PopupButtonType.Middle);
		return dlg;
	}

	public void setButtonText(PopupButtonType type, String message)
	{
		int resId = popupConfig.getButtonId(type);
		if (resId == 0)
			return;
		// Works only after contentView has been inflated.
		TextView tv = (TextView)contentView.findViewById(resId);
		if (tv == null)
			return;
		tv.setText(message);
	}

	protected void initTextView(View dlg, int resId, String text)
	{
		if (resId == 0)
			return;
		TextView tv = (TextView)dlg.findViewById(resId);
		if (StringUtil.isEmpty(text))
			tv.setVisibility(View.GONE);
		// Html.fromHtml ignores raw newlines, so each one becomes <BR/>; for example "a\nb"
		// becomes "a<BR/>b".
		tv.setText(text != null ? Html.fromHtml(text.replace("\n", "<BR/>")) : "");
		if(popupConfig.isCenterAlign()) {
			tv.setGravity(tv.getGravity() | Gravity.CENTER_HORIZONTAL);
		}
		// Empty or null text hides the view; otherwise it is shown.
		tv.setVisibility(!StringUtil.isEmpty(text) ? View.VISIBLE : View.GONE);
	}
	
	protected void initButton(View dlg, final PopupButtonType type)
	{
		int resId = popupConfig.getButtonId(type);
		if (resId == 0)
			return;
		TextView tv = (TextView)dlg.findViewById(resId);
		if (tv == null)
			return;
		// add listener
		
		if (type == PopupButtonType.Cancel && popupConfig.isSingleButton())
		{
			// single button 에서는 cancel 이 쓰일 수 없다
			tv.setVisibility(View.GONE);
			return;
		}
		
		tv.setText(popupConfig.getButtonText(getContext(), type));
		tv.setOnClickListener(new SimpleOnClickListener()
		{
			@Override
			public void handleOnClick(View v)
			{
				// One listener serves all buttons and picks the action by view id; any id other
				// than OK or Cancel goes to the middle action.
				int resId = v.getId();
				if (resId == popupConfig.getButtonId(PopupButtonType.OK))
					handleOK(true);
				else if (resId == popupConfig.getButtonId(PopupButtonType.Cancel))
					handleCancel(true);
				else
					handleMiddle();
			}
		});
	}
	
	@Override
	public boolean handleBackButton()
	{
		// Back is ignored while a loading view is present or the popup is already dismissing, and
		// false tells the caller it was not consumed.
		if (hasLoadingView() || dismissing)
			return false;
		if (!hasFired)
			// click handler 가 handle 되지 않았으면 back button 클릭으로 cancel 을 해동을 넣어주자 
			handleCancel(false);
		else
			return closePopupView();
		return true;
	}

	
	protected void handleOK(boolean fromUser)
	{
		// A non-user OK, such as a background tap on a single-button dialog, reports
		// BUTTON_NEGATIVE to the OK listener.
		if (oklistener != null)
			oklistener.onClick(null, fromUser ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		// Set before closing, so a later dismiss() takes the teardown path instead of firing
		// cancel again.
		hasFired = true;
		closePopupView();
	}
	
	protected void handleCancel(boolean fromUser)
	{
		// Non-user cancels from the background, back button or outside dismiss go to
		// bgCancellistener when it is set; a Cancel click always goes to cancellistener.
		if (!fromUser && bgCancellistener != null){
			bgCancellistener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		}
		else if (cancellistener != null)
			cancellistener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		hasFired = true;
		closePopupView();
	}

	protected void handleMiddle()
	{
		if (middlelistener != null)
			middlelistener.onClick(null, DialogInterface.BUTTON_NEUTRAL);
		hasFired = true;
		closePopupView();
	}
	
	@Override
	protected boolean supportFadeAnimation()
	{
		return true;
	}
}
