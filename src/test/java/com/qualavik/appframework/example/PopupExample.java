/*
 * Drives a bare BaseActivity subclass under Robolectric with native graphics. It opens a message
 * popup and then an edit popup through the activity's helpers, screenshots each one and presses
 * its OK button. It then prints what the listeners received and how many popups are left. Every
 * step that posts work to the main looper is followed by idle(). That way each popup is laid out
 * and each listener has run before the next step reads views or takes a screenshot.
 */
package com.qualavik.appframework.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.ValteVik.StartApp;
import com.qualavik.appframework.R;
import com.qualavik.appframework.base.BaseActivity;
import com.qualavik.appframework.popup.BasePopupController;
import com.qualavik.appframework.popup.DialogPopupView;
import com.qualavik.appframework.popup.EditDialogPopupView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The framework's example (README): a BaseActivity of its own shows a message popup and an edit
 * popup, types into the edit popup, presses the buttons and prints what the listeners got.
 * Run it with: mvn -q test -Dtest=PopupExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupExample {

    /**
     * Fills the BaseActivity hooks with the least possible: layout id 0, a fixed screen name and
     * nothing to build.
     */
    public static class ExampleActivity extends BaseActivity {
        @Override
        protected int getContentLayoutId() {
            return 0;
        }

        @Override
        protected String getScreenName() {
            return "PopupExample";
        }

        @Override
        protected void initContentView() {
        }
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is showing before any
        // popup is requested.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        // Prints "OK pressed" only when which equals BUTTON_POSITIVE, and otherwise prints the raw
        // button number.
        DialogPopupView message = activity.showMessage("Hello", "A message from the framework.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println("showMessage listener got: " + (which == DialogInterface.BUTTON_POSITIVE ? "OK pressed" : "button " + which));
            }
        });
        idle();
        // Taken after idling, so the popup's pending main-looper work has already run and the
        // image shows it in place.
        StartApp.screenshot(activity, new File("target/screens/showMessage.png"));
        message.getView().findViewById(R.id.btn_ok).performClick();
        idle();

        // The listener has one path for a confirmed result and a separate one for a cancel.
        // Pressing OK below takes the result path.
        EditDialogPopupView edit = activity.showEditMessage("Your name", "Type the name to show.", "name", "", new EditDialogPopupView.OnEditDialogPopupResult() {
            @Override
            public void onEditDialogPopupResult(int viewTag, Object viewData, String result) {
                System.out.println("showEditMessage listener got: \"" + result + "\"");
            }

            @Override
            public void onEditDialogPopupCancelled(int viewTag, Object viewData) {
                System.out.println("showEditMessage listener got: cancelled");
            }
        });
        idle();
        ((EditText) edit.getView().findViewById(R.id.edit_input)).setText("Rune Master");
        idle();
        StartApp.screenshot(activity, new File("target/screens/showEditMessage.png"));
        edit.getView().findViewById(R.id.btn_ok).performClick();
        idle();
        // The controller is cast to BasePopupController because getPopupCount is read from that
        // class.
        System.out.println("Popups left on screen: " + ((BasePopupController) activity.getPopupController()).getPopupCount());
    }

    static void idle() {
        // Moves the main looper's clock forward 700 ms and runs everything due by then. That is
        // long enough here for each popup step to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }
}
