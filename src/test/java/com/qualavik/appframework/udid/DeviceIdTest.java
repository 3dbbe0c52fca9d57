/*
 * Checks how device ids are made and kept. The first test waits for AppInstance's id and checks
 * that it was stored under the 'openudid' key of the openudid_prefs preferences. It then re-runs
 * init to show that the stored id returns at once and is announced to observers of event 10000.
 * The second test sets an ANDROID_ID the command must not use and runs GetOpenUDIDCommand and
 * GetAdIdCommand together. It expects a random hex id that is also stored, and no advertising id
 * in this environment.
 */
package com.qualavik.appframework.udid;

// Device ids through AppInstance.

import static com.qualavik.appframework.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.ValteVik.MyApplication;
import com.qualavik.appframework.base.AppInstance;
import com.qualavik.appframework.pattern.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Test
    public void theDeviceIdIsMadeOnceStoredAndReadBackOnTheNextStart() {
        Context app = RuntimeEnvironment.getApplication();
        AppInstance inst = AppInstance.getInstance();
        // The id is made asynchronously, so the test polls until it appears.
        waitUntil(() -> inst.getUdId() != null);
        String first = inst.getUdId();
        assertEquals(first, app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null));

        List<Object> announced = new ArrayList<>();
        EventDispatcher.getInstance().registerObserver(10000, (id, data) -> announced.add(data));
        // The observer is registered before init so that the announcement made during init is
        // caught; a list of exactly one value shows it fires once.
        inst.init((MyApplication) app);
        // The stored id comes back at once on the next start.
        assertEquals(first, inst.getUdId());
        assertEquals(List.of(first), announced);
    }

    @Test
    public void anUnusableAndroidIdGivesARandomOneAndThereIsNoAdIdHere() {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        GetOpenUDIDCommand command = new GetOpenUDIDCommand(5000L);
        GetAdIdCommand adId = new GetAdIdCommand();
        boolean[] done = new boolean[2];
        // Both commands complete asynchronously; each callback sets its own flag so that one wait
        // covers both.
        command.setOnCommandResult(c -> done[0] = true);
        adId.setOnCommandResult(c -> done[1] = true);

        command.execute();
        adId.execute();
        waitUntil(() -> done[0] && done[1]);

        // The id must be 1 to 16 lowercase hex digits and must differ from the ANDROID_ID set
        // above.
        assertTrue(command.getUdid().matches("[0-9a-f]{1,16}"));
        assertTrue(!command.getUdid().equals("9774d56d682e549c"));
        assertEquals(command.getUdid(), app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).getString("openudid", null));
        assertNull(adId.getIdInfo());
        assertNull(AppInstance.getInstance().getAdId());
    }
}
