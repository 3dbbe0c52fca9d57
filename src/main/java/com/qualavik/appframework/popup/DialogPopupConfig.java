package com.qualavik.appframework.popup;

import android.content.Context;

/**
 * 공통 다이얼로그 팝업에 들어갈 정보들
 */
public class DialogPopupConfig
{
	/**
	 * This is a bit in flags. isSingleButton tests it with a mask, so other bits may be set
	 * alongside it.
	 */
	public static final int FLAG_SINGLE_BUTTON = 0x01;
	
	public enum PopupButtonType
	{
		OK,
		Cancel,
		Middle
	}
	
	int layoutId;			// 팝업 root view 의 layout ID
	int titleId;			// 팝업 타이틀 text view 의 resource ID
	int messageId;			// 팝업 메시지 text view 의 resource ID
	int okButtonId;			// 팝업 OK 버튼 text view 의 resource ID
	int cancelButtonId;		// 팝업 Cancel 버튼 text view 의 resource ID
	int middleButtonId;		// 팝업 가운데 버튼 text view 의 resource ID
	int okTextId;			// 팝업 OK 버튼에 들어갈 text id
	int cancelTextId;		// 팝업 Cancel 버튼에 들어갈 text id
	int middleTextId;			// 팝업 가운데 버튼에 들어갈 text id
	int flags;				// alert dialog 플래그들
	boolean cancellable;		// 팝업 창 배경을 입력해서 팝업을 닫을 수 있는지 여부
	boolean isCenterAlign;

	/**
	 * This form leaves the middle button and text IDs at 0, so no middle button is set up. It also
	 * always makes the popup cancellable and not centre-aligned.
	 */
	public DialogPopupConfig(int layoutId,
			int titleId, int messageId,
			int okButtonId, int cancelButtonId, int okTextId, int cancelTextId, int flags)
	{
		this.layoutId = layoutId;
		this.titleId = titleId;
		this.messageId = messageId;
		this.okButtonId = okButtonId;
		this.cancelButtonId = cancelButtonId;
		this.okTextId = okTextId;
		this.cancelTextId = cancelTextId;
		this.flags = flags;
		this.cancellable = true;
	}

	public DialogPopupConfig(int layoutId,
							 int titleId, int messageId,
							 int okButtonId, int cancelButtonId, int middleButtonId, int okTextId, int cancelTextId, int middleTextId, boolean cancellable, boolean isCenterAlign, int flags)
	{
		this.layoutId = layoutId;
		this.titleId = titleId;
		this.messageId = messageId;
		this.okButtonId = okButtonId;
		this.cancelButtonId = cancelButtonId;
		this.middleButtonId = middleButtonId;
		this.okTextId = okTextId;
		this.cancelTextId = cancelTextId;
		this.middleTextId = middleTextId;
		this.cancellable = cancellable;
		this.isCenterAlign = isCenterAlign;
		this.flags = flags;
	}
	
	public int getLayoutId()
	{
		return layoutId;
	}

	public int getTitleId()
	{
		return titleId;
	}

	public int getMessageId()
	{
		return messageId;
	}
	
	public int getFlags()
	{
		return flags;
	}

	public int getButtonTextId(PopupButtonType type)
	{
		switch(type)
		{
		case OK:
			return okTextId;
		case Cancel:
			return cancelTextId;
		case Middle:
			return middleTextId;
		}
		// 0 means no text. It is reached only if a new enum value is added without a case here.
		return 0;
	}

	public String getButtonText(Context context, PopupButtonType type)
	{
		int textId = getButtonTextId(type);
		// With no text ID this returns null instead of calling getString.
		if (textId == 0)
			return null;
		return context.getString(textId);
	}

	public int getButtonId(PopupButtonType type)
	{
		switch(type)
		{
		case OK:
			return okButtonId;
		case Cancel:
			return cancelButtonId;
		case Middle:
			return middleButtonId;
		}
		// 0 means the layout has no such button. Callers skip the button in that case.
		return 0;
	}

	public boolean isCancellable()
	{
		return cancellable;
	}

	public boolean isCenterAlign() {
		return isCenterAlign;
	}

	public boolean isSingleButton()
	{
		return ((flags & FLAG_SINGLE_BUTTON) != 0);
	}
	
}
