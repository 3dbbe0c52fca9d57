package com.qualavik.appframework.popup;

/**
 * 입력박스가 포함된 팝업에 들어갈 정보들
 */
public class EditDialogPopupConfig extends DialogPopupConfig
{
	int editId;				// 입력에 사용되는 EditText 의 resource ID
	/**
	 * This becomes the single InputFilter.LengthFilter on the EditText.
	 */
	int maxLength;			// 입력정보 최대 글자수
	int inputType;			// 입력데이터 타입
	int imeOption;			// 입력창 가상키보드 버튼의 모양	
	
	public EditDialogPopupConfig(int layoutId,
			int titleId, int messageId, 
			int okButtonId, int cancelButtonId, int editId,
			int okTextId, int cancelTextId, 
			int maxLength, int inputType, int imeOption,
			int flags)
	{
		// This uses the short parent constructor, so there is no middle button, the popup is
		// always cancellable, and text is not centre-aligned.
		super(layoutId, titleId, messageId, okButtonId, cancelButtonId, okTextId, cancelTextId, flags);
		this.editId = editId;
		this.maxLength = maxLength;
		this.inputType = inputType;
		this.imeOption = imeOption;
	}
	
	public int getEditId()
	{
		return editId;
	}
	
	public int getMaxLength()
	{
		return maxLength;
	}
	
	public int getInputType()
	{
		return inputType;
	}
	
	public int getImeOption()
	{
		return imeOption;
	}
}
