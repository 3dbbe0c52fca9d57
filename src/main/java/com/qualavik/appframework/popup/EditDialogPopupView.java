/*
 * Shows a single-line text-input dialog configured by an EditDialogPopupConfig. getContentView
 * sets up the EditText from the config, and the OK button stays enabled only while the input is
 * non-empty. show() schedules focus and the keyboard after 500 ms, and dismiss() cancels that if
 * it is still pending. OK and Cancel hide the keyboard, dismiss, then report the trimmed text or
 * the cancellation to OnEditDialogPopupResult, along with viewTag and viewData. The inherited
 * DialogInterface listeners are never set here.
 */
package com.qualavik.appframework.popup;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.Command;
import com.qualavik.appframework.pattern.DelayedCommand;
import com.qualavik.appframework.popup.DialogPopupConfig.PopupButtonType;
import com.qualavik.appframework.util.SimpleTextWatcher;
import com.qualavik.appframework.util.StringUtil;

/**
 * 입력박스가 포함된 공통 팝업
 */
public class EditDialogPopupView extends DialogPopupView
{
	EditText editInput;
	String initialText;		// 입력박스에 들어갈 초기 text
	String placeholder;		// 입력박스에 들어갈 빈 text
	int viewTag;
	Object viewData;
	DelayedCommand delayedCommand;
	OnEditDialogPopupResult editListener;	// delegate 

	TextView okButton;
	
	public EditDialogPopupView(Context context, LightPopupViewController controller, int dialogConfigId,
							   String title, String message, String initialText, String placeholder,
							   OnEditDialogPopupResult listener, int viewTag, Object viewData)
	{
		// The protected base constructor sets no cancellable flag, so handleBackgroundCancel below
		// reads the config directly.
		super(context, controller);
		
		this.title = title;
		this.message = message;
		this.initialText = initialText;
		this.placeholder = placeholder;
		this.editListener = listener;
		this.viewTag = viewTag;
		this.viewData = viewData;
		
		// The id must map to an EditDialogPopupConfig, because getContentView casts popupConfig to
		// that type.
		popupConfig = AppInstance.getInstance().getCommonPopupHandler().getDialogPopupConfig(dialogConfigId);
	}

	/**
	 * Replaces all input filters with a single length filter; editInput exists only after
	 * getContentView has run.
	 */
	public void changeMaxLength(int maxLength) {
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		editInput.setFilters(filterArray);
	}
	
	@Override
	public void handleBackgroundCancel()
	{
		if (!popupConfig.isCancellable())
			return;
		// background 클릭시 cancel 처리한다
		handleCancel(false);
	}

	@Override
	protected View getContentView()
	{
		int layoutId = popupConfig.getLayoutId();
		View dlg = LayoutInflater.from(getContext()).inflate(layoutId, this, false);

		EditDialogPopupConfig editPopupConfig = (EditDialogPopupConfig)popupConfig;
    	initTextView(dlg, popupConfig.getTitleId(), title);
    	initTextView(dlg, popupConfig.getMessageId(), message);

		// setup edittext
		editInput = (EditText)dlg.findViewById(editPopupConfig.getEditId());
		editInput.setSingleLine();			// 한줄만 입력받는다
		editInput.setText(initialText);
		// Selecting the whole initial text lets the first keystroke replace it.
		if (!StringUtil.isEmpty(initialText))
			editInput.setSelection(0, initialText.length());
		editInput.setHint(placeholder);
		int inputType = editPopupConfig.getInputType();
		if (inputType != 0)
			editInput.setInputType(inputType);
		// Matches only when the configured input type equals that variation value exactly.
		if (inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD)
		{
			editInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		int imeOption = editPopupConfig.getImeOption();
		if (imeOption != 0)
			editInput.setImeOptions(imeOption);
		editInput.addTextChangedListener(new SimpleTextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// 첫글자에 blank 가 들어오면 없애준다
				String text = s.toString();
				// setText fires this watcher again, so leading spaces are stripped one per pass; "
				// ab" becomes " ab", then "ab".
				if (text.startsWith(" "))
					editInput.setText(text.substring(1));
				updateOKEnable();
			}
		});

		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(editPopupConfig.getMaxLength());
		editInput.setFilters(filterArray);

		// ok button	  
		okButton = (TextView)dlg.findViewById(popupConfig.getButtonId(DialogPopupConfig.PopupButtonType.OK));
		
		// okButton was looked up just above because updateOKEnable needs it; the layout must
		// therefore contain the OK button id.
		initButton(dlg, PopupButtonType.OK);
		initButton(dlg, PopupButtonType.Cancel);
		// Sets the starting state; with empty initial text, OK starts disabled.
		updateOKEnable();
		return dlg;
	}

	protected void hideIME(EditText edit)
	{
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public void show()
	{
		super.show();
		// 0.5초 후 자동으로 입력창을 활성화 시킨다
		delayedCommand = new DelayedCommand(500);
		delayedCommand.setOnCommandResult(new Command.OnCommandCompletedListener()
		{
			@Override
			public void onCommandCompleted(Command which)
			{
				// Clearing the reference keeps a later dismiss from cancelling a command that has
				// already finished.
				delayedCommand = null;
				editInput.requestFocus();
				showIME();
			}
		});
		delayedCommand.execute();
	}
	
	@Override
	public void dismiss()
	{
		// Cancels a pending focus request so it cannot focus the input or show the keyboard on a
		// dismissed popup.
		if (delayedCommand != null)
		{
			delayedCommand.cancel();
			delayedCommand = null;
		}
		super.dismiss();
	}
	
	@Override
	protected void handleOK(boolean fromUser)
	{
		// Setting hasFired before dismiss() makes the base dismiss tear down, instead of calling
		// handleCancel again and looping back here.
		hasFired = true;
		hideIME(editInput);
		dismiss();
		// The listener runs after dismiss and reads the still-filled input, trimmed, so "ab  " is
		// reported as "ab".
		if (editListener != null)
			editListener.onEditDialogPopupResult(viewTag, viewData, editInput.getText().toString().trim());
	}
	
	@Override
	protected void handleCancel(boolean fromUser)
	{
		hasFired = true;
		hideIME(editInput);
		dismiss();
		if (editListener != null)
			editListener.onEditDialogPopupCancelled(viewTag, viewData);
	}

	void updateOKEnable()
	{
		// Validity uses the raw length, so "a " enables OK and is reported as "a".
		boolean valid = (editInput.getText().length() > 0);
		okButton.setEnabled(valid);
		editInput.setSelected(!valid);
	}

	public interface OnEditDialogPopupResult
	{
		void onEditDialogPopupResult(int viewTag, Object viewData, String result);
		void onEditDialogPopupCancelled(int viewTag, Object viewData);
	}
}
