/*
 * Shows a text entry overlay. `init` turns the caller's mode, flag, return-key and length codes
 * into the EditText's input type, IME options and length filter, wires the OK and cancel buttons
 * and the keyboard action key, then focuses the field and raises the soft keyboard. OK, from the
 * button or the action key, passes the text to `Cocos2dxHelper.setEditTextDialogResult`; cancel
 * reports nothing, and both hide the keyboard and detach the layout. A global layout listener,
 * added in `init` and removed in `closeView`, tracks the visible window height to keep the toolbar
 * above the keyboard and to close the overlay once the keyboard is gone.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.DisplayUtil;

import com.ValteVik.RMSingle.R;

public class InputTextLayout extends RelativeLayout implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    EditText inputEdit;
    View toolBar;
    View regionView;

    /**
     * Only forwards to the superclass; the overlay does nothing until `init` runs.
     */
    public InputTextLayout(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    /**
     * Must be called after the child views are inflated, since every view is looked up by id and a
     * missing one fails with a NullPointerException.
     */
    public void init(String title, String message, int type, int inputFlag, int returnType, int maxLength) {
        this.title = title;
        this.message = message;
        inputMode = type;
        this.inputFlag = inputFlag;
        this.returnType = returnType;
        this.maxLength = maxLength;

        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
        inputEdit = (EditText) findViewById(R.id.input_edit);
        toolBar = findViewById(R.id.tool_bar);
        regionView = findViewById(R.id.region_view);

        // This registration stays active until `closeView` removes it, so `onGlobalLayout` runs on
        // every layout pass while the overlay is shown.
        getViewTreeObserver().addOnGlobalLayoutListener(this);

        inputEdit.requestFocus();
        inputEdit.setText(message);
        inputEdit.setHint(title);
        //not to show full screen input
        int imeOptions = inputEdit.getImeOptions();
        imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        inputEdit.setImeOptions(imeOptions);
        // Re-read so the return-type options set below keep the no-extract flag.
        imeOptions = inputEdit.getImeOptions();

        // A mode code outside 0 to 6 leaves `inputModeContraints` unchanged, which is 0 on a first
        // call.
        switch (inputMode) {
            case kEditBoxInputModeAny:
                inputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;

            case kEditBoxInputModeEmailAddr:
                inputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;

            case kEditBoxInputModeNumeric:
                inputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;

            case kEditBoxInputModePhoneNumber:
                inputModeContraints = InputType.TYPE_CLASS_PHONE;
                break;

            case kEditBoxInputModeUrl:
                inputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;

            case kEditBoxInputModeDecimal:
                inputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;

            case kEditBoxInputModeSingleLine:
                inputModeContraints = InputType.TYPE_CLASS_TEXT;
                break;
        }

        if (isMultiline)
            inputModeContraints = inputModeContraints | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

        inputEdit.setInputType(inputModeContraints | inputFlagConstraints);
        // A flag code outside 0 to 4 leaves `inputFlagConstraints` unchanged; the password case
        // also sets the text class so the variation applies.
        switch (inputFlag) {
            case kEditBoxInputFlagPassword:
                inputFlagConstraints = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
                break;

            case kEditBoxInputFlagSensitive:
                inputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;

            case kEditBoxInputFlagInitialCapsWord:
                inputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;

            case kEditBoxInputFlagInitialCapsSentence:
                inputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;

            case kEditBoxInputFlagInitialCapsAllCharacters:
                inputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
        }

        // The final input type, always with suggestions turned off. For example, mode 1 with flag
        // 2 gives text class plus email variation plus cap words plus no suggestions.
        inputEdit.setInputType(inputModeContraints | inputFlagConstraints | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        //这个位置是虚拟键盘右下角按键的样式，范例输入法上就是enter
        switch (returnType) {
            case kKeyboardReturnTypeDefault:
                inputEdit.setImeOptions(imeOptions | EditorInfo.IME_ACTION_NONE);
                break;

            case kKeyboardReturnTypeDone:
                inputEdit.setImeOptions(imeOptions | EditorInfo.IME_ACTION_DONE);
                break;

            case kKeyboardReturnTypeSend:
                inputEdit.setImeOptions(imeOptions | EditorInfo.IME_ACTION_SEND);
                break;

            case kKeyboardReturnTypeSearch:
                inputEdit.setImeOptions(imeOptions | EditorInfo.IME_ACTION_SEARCH);
                break;

            case kKeyboardReturnTypeGo:
                inputEdit.setImeOptions(imeOptions | EditorInfo.IME_ACTION_GO);
                break;
            default:
                inputEdit.setImeOptions(imeOptions | EditorInfo.IME_ACTION_NONE);
                break;
        }

        //文本输入的最大长度
        if (this.maxLength > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(this.maxLength);
            inputEdit.setFilters(FilterArray);
        }
        //输入回车或发送模式的回调事件
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A real IME action id triggers OK. The enter key arrives as `IME_NULL` with a key
                // event, and only its key-down triggers OK, so one press does not submit twice.
                // Returning true consumes the event.
                if (actionId != EditorInfo.IME_NULL
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {

                    InputTextLayout.this.onOKClick();
                    handled = true;
                }

                return handled;
            }
        });
        //输入光标的位置设到文本结束
        inputEdit.setSelection(inputEdit.length());
        // 挑起键盘
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 asks for the keyboard without forcing it.
        imm.showSoftInput(inputEdit, 0);
    }

    @Override
    public void onClick(View v) {
        // Any other view id is ignored.
        switch (v.getId()) {
            case R.id.cancel_button:
                onCancelClick();
                break;

            case R.id.ok_button:
                onOKClick();
                break;
        }
    }

    void closeView() {
        // The listener is removed first; otherwise a later layout pass could call `closeView`
        // again after removal, when `getParent` is null.
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
        ViewGroup parent = (ViewGroup) this.getParent();
        parent.removeView(this);
        // Hands focus back to the GL surface view once the overlay is gone.
        Cocos2dxGLSurfaceView.getInstance().requestFocus();
        return;
    }

    void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
        return;
    }

    void onCancelClick() {
        closeKeyboard();
        closeView();
        return;
    }

    void onOKClick() {
        // The text is reported before closing; the cancel path never calls this helper.
        String message = inputEdit.getText().toString();
        Cocos2dxHelper.setEditTextDialogResult(message);
        closeKeyboard();
        closeView();
        return;
    }

    /**
     * Visible height from the previous layout pass; 0 means nothing has been measured yet.
     */
    int lastHeight = 0;
    @Override
    public void onGlobalLayout() {
        Rect r = new android.graphics.Rect();
        // Gives the area of the window not covered by the keyboard or system bars.
        regionView.getWindowVisibleDisplayFrame(r);
        int currHeight = r.height();
        // The first pass only records a baseline, and an unchanged height needs no work.
        if((lastHeight != 0) && (currHeight != lastHeight)){
            int screenHeight = DisplayUtil.getDisplayHeight(getContext());
            // For example, with a 1920 screen and a 120 toolbar, a visible height of at least 1800
            // counts as the keyboard being hidden, and the overlay closes without reporting text.
            if (currHeight >= screenHeight - toolBar.getHeight()) { // keyboard was hidden
                closeView();
            }else{
                // With a visible height of 1100 and a 120 toolbar, the top margin is 980, so the
                // toolbar's bottom edge meets the keyboard's top.
                int offset = r.height() - toolBar.getHeight();
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the new params replace
                // any RelativeLayout rules the toolbar had.
                LayoutParams lParam = new LayoutParams(-1, -2);
                lParam.setMargins(0, offset, 0, 0);
                toolBar.setLayoutParams(lParam);
            }
        }
        lastHeight = currHeight;
    }

    /**
     * Codes the caller passes as `type`; 0 and 6 differ only by the multi-line flag.
     */
    private final int kEditBoxInputModeAny = 0;
    private final int kEditBoxInputModeEmailAddr = 1;
    private final int kEditBoxInputModeNumeric = 2;
    private final int kEditBoxInputModePhoneNumber = 3;
    private final int kEditBoxInputModeUrl = 4;
    private final int kEditBoxInputModeDecimal = 5;
    private final int kEditBoxInputModeSingleLine = 6;
    /**
     * Codes the caller passes as `inputFlag`.
     */
    private final int kEditBoxInputFlagPassword = 0;
    private final int kEditBoxInputFlagSensitive = 1;
    private final int kEditBoxInputFlagInitialCapsWord = 2;
    private final int kEditBoxInputFlagInitialCapsSentence = 3;
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;
    /**
     * Codes the caller passes as `returnType`.
     */
    private final int kKeyboardReturnTypeDefault = 0;
    private final int kKeyboardReturnTypeDone = 1;
    private final int kKeyboardReturnTypeSend = 2;
    private final int kKeyboardReturnTypeSearch = 3;
    private final int kKeyboardReturnTypeGo = 4;

    /**
     * `title` becomes the hint and `message` the initial text.
     */
    String title;
    String message;
    int inputMode;
    int inputFlag;
    int returnType;
    int maxLength;
    /**
     * Combined with `inputFlagConstraints` in `init` to form the EditText's input type.
     */
    int inputModeContraints;
    int inputFlagConstraints;
    boolean isMultiline;
}
