/*
 * Tests the binding between @Data fields, DataBroker and DataTextView. connectDataBinds registers
 * an activity's annotated fields with the broker, under the field name or the annotation's value;
 * a DataTextView's format names data in [[name]modifiers] slots and the view follows their changes
 * until it leaves the window. Destroying the activity takes its data out of the broker. Further
 * tests cover providers, XML attributes, text fitting, change notification and CounterData.
 */
package com.qualavik.appframework.data;

// Data binding.

import static com.qualavik.appframework.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;
import android.view.ViewGroup;

import com.qualavik.appframework.R;
import com.qualavik.appframework.annotation.Data;
import com.qualavik.appframework.base.PlainActivity;
import com.qualavik.appframework.controls.DataTextView;
import com.qualavik.appframework.data.types.CounterData;
import com.qualavik.appframework.data.types.IntData;
import com.qualavik.appframework.data.types.NumberData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataBindingTest {

    /**
     * score is registered as "score" and name as "player"; notAnnotated is never registered.
     */
    public static class ScoreActivity extends PlainActivity {
        @Data public IntData score = new IntData(1234);
        @Data("player") NumberData<String> name = new NumberData<>("rune");
        @Data IntData unset;
        IntData notAnnotated = new IntData(1);
    }

    @Test
    public void dataFieldsBindToTextViewsThatFollowAndLetGo() {
        ActivityController<ScoreActivity> controller = Robolectric.buildActivity(ScoreActivity.class).setup();
        ScoreActivity activity = controller.get();
        activity.connectDataBinds();
        // The broker hands back the very same IntData instance, not a copy.
        assertSame(activity.score, DataBroker.getInstance().getData("score"));
        assertNull(DataBroker.getInstance().getData("notAnnotated"));

        DataTextView view = new DataTextView(activity);
        // comma groups digits and upper uppercases; the unknown modifier nosuch is ignored and the
        // unknown name missing becomes empty text.
        view.setFormatString("Score [[score]comma] by [[player]upper, nosuch] [[missing]]!");
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view);
        // 1234 becomes 1,234 and rune becomes RUNE; the empty missing slot leaves the space before
        // the exclamation mark.
        assertEquals("Score 1,234 by RUNE !", view.getText().toString());

        activity.score.setValue(2000000);
        assertEquals("Score 2,000,000 by RUNE !", view.getText().toString());

        view.setIsHtml(true);
        activity.name.setValue("<b>&</b>");
        assertEquals("Score 2,000,000 by <B>&</B> !", view.getText().toString());

        content.removeView(view);
        // Taking the view out of the window unregisters its observer, so later values no longer
        // reach its text.
        assertTrue(activity.score.observers.isEmpty());
        activity.score.setValue(5);
        assertEquals("Score 2,000,000 by <B>&</B> !", view.getText().toString());

        controller.pause().stop().destroy();
        // Destroying the activity removes its data from the broker.
        assertNull(DataBroker.getInstance().getData("score"));
    }

    @Test
    public void attributesAndTextFitting() {
        PlainActivity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
        SimpleDataProvider provider = new SimpleDataProvider();
        // Provider data reaches views just as field data does; the broker is a shared singleton,
        // so the provider is removed at the end.
        provider.addData("lives", new IntData(3));
        DataBroker.getInstance().addDataProvider(provider);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.format, "Lives: [[lives]]\nleft")
                .addAttribute(R.attr.isHtml, "true")
                .build();
        DataTextView view = new DataTextView(activity, attrs);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The newline in the format survives as a line break even with isHtml set.
        assertEquals("Lives: 3\nleft", view.getText().toString());

        view.setFormatString("A long line of text that needs to shrink to fit");
        view.setMaxFontSizeDP(40, 60);
        assertTrue(view.adjustTextSize(200));
        float fitted = view.getTextSize();
        // The fitted size is below 40dp converted to pixels with the display density.
        assertTrue("size " + fitted, fitted < 40 * activity.getResources().getDisplayMetrics().density);
        DataBroker.getInstance().removeDataProvider(provider);
    }

    @Test
    public void numbersNotifyOnChangeAndCountersCountDown() {
        List<String> seen = new ArrayList<>();
        IntData lives = new IntData(1000);
        lives.registerObserver(d -> seen.add("lives " + d));
        // Setting the current value again sends no notice; only the change to 7 is seen.
        lives.setValue(lives.getValue());
        lives.setValue(7);
        assertEquals(List.of("lives 7"), seen);

        CounterData counter = new CounterData();
        counter.registerObserver(d -> seen.add(d.toString()));
        // 3,725,000 ms is 1 h 2 min 5 s, shown as 01:02:05, and the observer gets the start value
        // at once.
        counter.start(3725_000);
        assertEquals("01:02:05", counter.toString());
        idle(1000);
        assertEquals("01:02:04", counter.toString());
        counter.pause();
        // While paused, 5 s pass with no tick.
        idle(5000);
        assertEquals("01:02:04", counter.toString());
        counter.resume();
        counter.stop();
        // After stop, a new start at 1500 ms is shown rounded up as 00:00:02, then ticks to
        // 00:00:01 and 00:00:00 within the 2 s idled.
        counter.start(1500);
        idle(2000);
        assertEquals(List.of("lives 7", "01:02:05", "01:02:04", "00:00:02", "00:00:01", "00:00:00"), seen);
    }
}
