/*
 * Drives popups on a PlainActivity under Robolectric: message, confirm, loading and edit dialogs
 * shown through the activity's helpers, plus WordPopup, a LightPopupView subclass that saves one
 * word in its state bundle. setUp resets GarbageViewManager's singleton by reflection and builds a
 * fresh activity. Each test then shows popups and advances the looper clock with idle so that show
 * and close steps run. After that it checks the callbacks recorded in got, the activity's popup
 * count and how many layers sit in the content view, so an idle call has to follow each show or
 * close before any assertion.
 */
package com.qualavik.appframework.popup;

// Popups.

import static com.qualavik.appframework.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qualavik.appframework.R;
import com.qualavik.appframework.base.PlainActivity;
import com.qualavik.appframework.util.GarbageViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    /** A popup that keeps a word across a restart. */
    public static class WordPopup extends LightPopupView {
        public String word;

        /**
         * Reads its word from the saved bundle, which every test here passes in; a null bundle
         * would throw on getString.
         */
        public WordPopup(Context context, LightPopupViewController controller, Bundle saved) {
            super(context, controller, saved);
            word = saved.getString("word");
        }

        @Override
        protected View getContentView() {
            TextView view = new TextView(getContext());
            view.setText(word);
            return view;
        }

        @Override
        public Bundle onSavePopupInstanceState() {
            Bundle b = new Bundle();
            b.putString("word", word);
            return b;
        }
    }

    ActivityController<PlainActivity> controller;
    PlainActivity activity;
    List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A clean GarbageViewManager: the looper drops a pending clean-up of the last test's views.
        Field instance = GarbageViewManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // deferContent is a static flag, so it is reset before each activity is built.
        PlainActivity.deferContent = false;
        controller = Robolectric.buildActivity(PlainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Records the listener name together with the button constant it was called with, so tests can
     * tell positive clicks from negative ones.
     */
    DialogInterface.OnClickListener record(String name) {
        return (dialog, which) -> got.add(name + " " + which);
    }

    /**
     * Each shown popup adds one child to android.R.id.content, so this counts the popups still
     * attached, including any not yet removed.
     */
    int layersOnScreen() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    @Test
    public void aMessageShowsItsTextAndItsButtonClosesItOffTheScreen() {
        DialogPopupView popup = activity.showMessage("Title", "Line 1\nLine 2", record("ok"));
        // Advances the looper clock so that the posted show steps run before the views are read.
        idle(300);
        TextView message = popup.getView().findViewById(R.id.text_message);
        assertEquals("Line 1\nLine 2", message.getText().toString());
        // A plain message hides the cancel button and labels the other OK, so only the positive
        // button is reachable.
        assertEquals(View.GONE, popup.getView().findViewById(R.id.btn_cancel).getVisibility());
        assertEquals("OK", ((TextView) popup.getView().findViewById(R.id.btn_ok)).getText().toString());
        assertEquals(1, layersOnScreen());

        popup.getView().findViewById(R.id.btn_ok).performClick();
        idle(500);

        assertEquals(List.of("ok " + DialogInterface.BUTTON_POSITIVE), got);
        assertEquals(0, activity.popupCount());
        assertEquals(0, layersOnScreen());
    }

    @Test
    public void backgroundTapsAndTheBackButton() {
        DialogPopupView single = activity.showMessage("Hi", record("ok"));
        idle(300);
        // Tapping the popup's root view closes the single-button message with BUTTON_NEGATIVE
        // rather than the positive code.
        single.getView().performClick();
        idle(500);
        assertEquals(List.of("ok " + DialogInterface.BUTTON_NEGATIVE), got);

        DialogPopupView confirm = activity.showConfirmMessage("Sure?", record("yes"), record("no"));
        idle(300);
        // The confirm popup sends a background tap to its 'no' listener, which gives got its
        // second entry.
        confirm.getView().performClick();
        idle(500);
        assertEquals("no " + DialogInterface.BUTTON_NEGATIVE, got.get(1));

        activity.showConfirmMessage("Sure?", record("yes"), record("no"));
        activity.showConfirmMessage("Really?", record("yes2"), record("no2"));
        idle(300);
        // With two confirms stacked, back closes only the top one ('Really?') and calls its no
        // listener. The next back closes the other, and a third back with no popups left finishes
        // the activity.
        activity.onBackPressed();
        idle(500);
        assertEquals("no2 " + DialogInterface.BUTTON_NEGATIVE, got.get(2));
        assertEquals(1, activity.popupCount());
        activity.onBackPressed();
        idle(500);
        assertEquals(0, activity.popupCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLoadingPopupHoldsTheBackButtonUntilHidden() {
        // Frames wait for the looper's clock, so the popup's endless swing can't hold the clock still.
        ShadowChoreographer.setPaused(true);
        activity.showLoadingPopupView();
        LightPopupView loading = activity.getLoadingPopupView();
        assertNotNull(loading);
        assertNotNull(loading.findViewById(R.id.loading_image).getAnimation());

        // Back is swallowed while the loading popup shows: the activity does not finish and the
        // popup stays.
        activity.onBackPressed();
        idle(500);
        assertFalse(activity.isFinishing());
        assertEquals(1, activity.popupCount());

        activity.hideLoadingPopupView();
        // After hideLoadingPopupView, 10 ms of looper time is enough for the popup reference and
        // its layer to be gone.
        idle(10);
        assertNull(activity.getLoadingPopupView());
        assertEquals(0, layersOnScreen());

        // With 500 the popup hides on its own: it is still there at 499 ms and gone one
        // millisecond later.
        activity.showLoadingPopupView(500);
        idle(499);
        assertNotNull(activity.getLoadingPopupView());
        idle(1);
        assertNull(activity.getLoadingPopupView());
    }

    @Test
    public void theEditPopupTrimsAndGuardsItsInput() {
        List<String> results = new ArrayList<>();
        EditDialogPopupView.OnEditDialogPopupResult listener = new EditDialogPopupView.OnEditDialogPopupResult() {
            public void onEditDialogPopupResult(int tag, Object data, String result) { results.add("result [" + result + "]"); }
            public void onEditDialogPopupCancelled(int tag, Object data) { results.add("cancelled"); }
        };
        // Empty preset text with a hint, so the OK button starts disabled until there is input.
        EditDialogPopupView edit = activity.showEditMessage("Name", "Your name", "hint text", "", listener);
        idle(600);
        EditText input = edit.getView().findViewById(R.id.edit_input);
        View ok = edit.getView().findViewById(R.id.btn_ok);
        assertEquals("hint text", input.getHint().toString());
        assertFalse(ok.isEnabled());

        // Leading spaces are stripped while typing, but trailing ones stay in the field until OK,
        // where the reported result is 'rune'.
        input.setText("  rune  ");
        assertEquals("rune  ", input.getText().toString());
        assertTrue(ok.isEnabled());
        ok.performClick();
        idle(500);

        // Preset text fills the field, and cancel reports onEditDialogPopupCancelled instead of a
        // result.
        EditDialogPopupView second = activity.showEditMessage("Name", "Your name", "", "preset", listener);
        idle(600);
        assertEquals("preset", ((EditText) second.getView().findViewById(R.id.edit_input)).getText().toString());
        second.getView().findViewById(R.id.btn_cancel).performClick();
        idle(500);

        assertEquals(List.of("result [rune]", "cancelled"), results);
        assertEquals(0, activity.popupCount());
    }

    @Test
    public void aDismissedPopupShowsAgainAndReportsItsCloseAgain() {
        Bundle saved = new Bundle();
        saved.putString("word", "ember");
        WordPopup popup = new WordPopup(activity, activity.getPopupController(), saved);
        // Show and close are animated, and the loop repeats them on the same instance to check
        // that a closed popup can be shown again.
        popup.setSupportAnimation(true);
        for (int shown = 0; shown < 2; shown++) {
            // The listener is set again each round, and each close is expected to report the same
            // command once.
            popup.setUiCommandListener((command, param, param1, param2) -> got.add("closed " + command));
            popup.show();
            idle(600);
            // The content child is visible once the show steps have run.
            assertEquals(View.VISIBLE, popup.getChildAt(0).getVisibility());
            assertEquals(1, activity.popupCount());
            popup.closePopupView();
            idle(600);
            assertEquals(0, layersOnScreen());
        }
        assertEquals(List.of("closed 10001", "closed 10001"), got);
    }

    @Test
    public void aPopupWithStateComesBackAfterARestart() {
        Bundle saved = new Bundle();
        saved.putString("word", "ember");
        // The WordPopup is shown first and the message on top; after the restart only the
        // WordPopup is expected back, as the last child of the content view.
        new WordPopup(activity, activity.getPopupController(), saved).show();
        activity.showMessage("not kept");

        Bundle state = new Bundle();
        // Saves state through the full lifecycle and builds a new activity from it, so the popup
        // has to be rebuilt from its saved bundle rather than reused.
        controller.pause().saveInstanceState(state).stop().destroy();
        PlainActivity restored = Robolectric.buildActivity(PlainActivity.class).setup(state).get();

        assertEquals(1, restored.popupCount());
        ViewGroup content = restored.findViewById(android.R.id.content);
        WordPopup popup = (WordPopup) content.getChildAt(content.getChildCount() - 1);
        assertEquals("ember", popup.word);
    }
}
