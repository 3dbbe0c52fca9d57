/*
 * Opens the in-app module on a PlainActivity where Play Billing reports the store as unavailable.
 * The GoogleInAppAdapter it creates stays in Opening, refuses queries and purchases, and reports
 * empty price and purchase data. The test then walks the module's life cycle: a second open is
 * refused while one exists, and closeInAppModule clears the adapter and silences it. Last, a
 * module opened again is closed when the activity is destroyed. The activity records each callback
 * it receives in calls, and the assertions read that list.
 */
package com.qualavik.appframework.googleinappadapter;

// In-app billing: the Play Billing library answers BILLING_UNAVAILABLE here, so the store answers unpaid.

import static com.qualavik.appframework.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualavik.appframework.base.PlainActivity;
import com.qualavik.appframework.billing.InAppAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleInAppAdapterTest {

    @Test
    public void anUnavailableStoreOpensNothingAndAnswersUnpaid() {
        PlainActivity.deferContent = false;
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        PlainActivity activity = controller.get();

        assertTrue(activity.initInAppModule(null, true, 0));
        InAppAdapter adapter = activity.getCurrentInAppAdapter();
        assertTrue(adapter instanceof GoogleInAppAdapter);
        // The billing setup answer arrives through the main looper, so idling lets the unavailable
        // answer come in.
        idle(100);

        // Opening is announced (and the loading popup hidden); no Opened follows.
        assertEquals(List.of("state Opening"), activity.calls);
        assertNull(activity.getLoadingPopupView());
        // A second open is refused while the current adapter exists.
        assertFalse(activity.initInAppModule(null, true, 0));

        // Nothing may be bought or listed before the store is open.
        assertFalse(adapter.queryInventory(List.of("rune.pack"), List.of("rune.sub")));
        // requestPurchase returns nothing; its refusal shows up as "purchase false" in the
        // activity's calls.
        adapter.requestPurchase(activity, "rune.pack", 1);
        assertEquals(List.of("state Opening", "purchase false"), activity.calls);
        assertFalse(adapter.hasItemPrice("rune.pack"));
        assertNull(adapter.getItemPrice("rune.pack"));
        // A delta of 0 works because the unknown item's price comes back as exactly zero.
        assertEquals(0, adapter.getItemPriceDouble("rune.pack"), 0);
        assertFalse(adapter.hasPurchase(new String[] {"rune.pack"}));
        // -1 means there is no purchase with this id.
        assertEquals(-1, adapter.getIndexOfPurchase("rune.pack"));
        assertEquals(0, adapter.getMyPurchaseCount());
        assertNull(adapter.getMyPurchaseData(0));

        activity.closeInAppModule();
        assertNull(activity.getCurrentInAppAdapter());
        // A closed adapter is silent.
        adapter.requestPurchase(activity, "rune.pack", 1);
        // The list still has two entries, because the closed adapter added nothing.
        assertEquals(2, activity.calls.size());

        // A new module can be opened again, and the screen's end closes it.
        assertTrue(activity.initInAppModule(null, false, 0));
        // Destroying the activity closes the open module without an explicit closeInAppModule.
        controller.pause().stop().destroy();
        assertNull(activity.getCurrentInAppAdapter());
    }
}
