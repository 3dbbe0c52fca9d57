/*
 * Popup handler that maps the five dialog type numbers to layout and button configurations, and
 * creates the loading view and the loading popup. The configurations are built into a map the
 * first time any dialog type is requested, and are then looked up by type. getDefaultDialogType
 * and getDefaultEditDialogType return keys that exist in that map.
 */
package com.qualavik.appframework.base;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.qualavik.appframework.R;
import com.qualavik.appframework.popup.BaseLoadingPopupView;
import com.qualavik.appframework.popup.CommonPopupHandler;
import com.qualavik.appframework.popup.DialogPopupConfig;
import com.qualavik.appframework.popup.EditDialogPopupConfig;

import java.util.HashMap;

public class HellopetPopupHandler implements CommonPopupHandler {

    /**
     * The values of these fields are read as map keys when the map is first built.
     */
    public static int DT_COMMON_OK_DIALOG = 0;
    public static int DT_COMMON_CONFIRM_DIALOG = 1;
    public static int DT_COMMON_EDIT_DIALOG = 2;
    public static int DT_COMMON_CONFIRM_RETRY_DIALOG = 3;
    public static int DT_COMMON_CONFIRM_YES_NO_DIALOG = 4;

    protected HashMap<Integer, DialogPopupConfig> configMap;

    @Override
    public int getDefaultDialogType(boolean bOkOnly) {
        // The OK-only type uses FLAG_SINGLE_BUTTON. The confirm type has the same layout with both
        // buttons.
        return bOkOnly ? DT_COMMON_OK_DIALOG : DT_COMMON_CONFIRM_DIALOG;
    }

    @Override
    public int getDefaultEditDialogType() {
        return DT_COMMON_EDIT_DIALOG;
    }

    @Override
    public DialogPopupConfig getDialogPopupConfig(int dialogType) {
        // The map is built on the first call and reused after that, so later changes to the type
        // fields do not change its keys.
        if(configMap == null) {
            configMap = new HashMap<>();
            // text_message가 default인 dialog
            configMap.put(DT_COMMON_OK_DIALOG, new DialogPopupConfig(R.layout.popup_custom_dialog, 0, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.ok, R.string.cancel, DialogPopupConfig.FLAG_SINGLE_BUTTON));
            configMap.put(DT_COMMON_CONFIRM_DIALOG, new DialogPopupConfig(R.layout.popup_custom_dialog, 0, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.ok, R.string.cancel, 0));
            // Only the edit dialog is an EditDialogPopupConfig with its own layout, a title view
            // and an input field. Its input type is plain text and the keyboard action is "done".
            configMap.put(DT_COMMON_EDIT_DIALOG, new EditDialogPopupConfig(R.layout.popup_custom_edit_dialog, R.id.text_title, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.id.edit_input,
                            R.string.ok, R.string.cancel, 256, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, 0));
            // The retry and yes/no types share the common dialog layout and change only the button
            // labels.
            configMap.put(DT_COMMON_CONFIRM_RETRY_DIALOG, new DialogPopupConfig(R.layout.popup_custom_dialog, 0, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.retry, R.string.cancel, 0));
            configMap.put(DT_COMMON_CONFIRM_YES_NO_DIALOG, new DialogPopupConfig(R.layout.popup_custom_dialog, 0, R.id.text_message, R.id.btn_ok, R.id.btn_cancel, R.string.yes, R.string.no, 0));
        }
        // A type not in the map gives null.
        return configMap.get(dialogType);
    }

    @Override
    public View createLoadingView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false to inflate uses the parent only for layout parameters, so the caller must
        // add the returned view itself.
        return inflater.inflate(R.layout.popup_loading, parent, false);
    }

    @Override
    public BaseLoadingPopupView createLoadingPopupView(BaseActivity activity) {
        // The popup is tied to the activity's own popup controller.
        return new LoadingPopupView(activity, activity.getPopupController());
    }
}
