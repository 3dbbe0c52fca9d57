/*
 * Exercises FacebookAdapter's sign-in flow under Robolectric with no sign-in service reachable.
 * connect refuses until init has bound an activity, and refuses again after that activity is
 * destroyed. Each login callback (cancel, error, success) is turned into an OAuthCommonResult for
 * the listener. The second test feeds a profile JSON through fireSucccess to build an
 * OAuthConnectResult and sends it through a Parcel. Listeners append to the shared results list,
 * so each assertion checks the whole ordered sequence of outcomes.
 */
package com.qualavik.appframework.facebookoauthadapter;

// Facebook sign-in: FacebookAdapter's own result mapping, OAuthAdapter, OAuthConnectResult.

import static com.qualavik.appframework.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.qualavik.appframework.base.PlainActivity;
import com.qualavik.appframework.oauth.OAuthConnectResult;
import com.qualavik.appframework.oauth.OnOAuthCommonResult.OAuthCommonResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdapterTest {

    /**
     * JUnit builds a new test instance per method, so each test starts with a fresh adapter.
     */
    FacebookAdapter adapter = new FacebookAdapter();
    List<OAuthCommonResult> results = new ArrayList<>();

    @Test
    public void connectNeedsInitAndMapsEachOutcome() {
        // A static flag, set before the activity that reads it is built. It stays set for later
        // tests in the same JVM.
        PlainActivity.deferContent = false;
        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        // Before init there is no activity, so connect answers false and delivers nothing; the
        // list later holds only the Failed from the next connect.
        assertFalse(adapter.connect((a, r) -> results.add(r)));

        assertTrue(adapter.init(controller.get()));
        assertTrue(adapter.connect((a, r) -> results.add(r)));
        // Results reach the listener through the main looper, so the list is read only after
        // idling.
        idle(10);
        // The sign-in service is not here: the login answers with an error.
        assertEquals(List.of(OAuthCommonResult.Failed), results);

        // Calls the login callbacks directly. Cancel is recorded as Cancelled and error as Failed,
        // in call order.
        adapter.onCancel();
        adapter.onError(new FacebookException("x"));
        // A success starts the profile request. Because it gets no profile back, the adapter
        // reports Failed after idling.
        adapter.onSuccess(new LoginResult(new AccessToken("token-1")));
        idle(10);
        // The "me" request brought no profile: a failure, not a cancel.
        assertEquals(List.of(OAuthCommonResult.Failed, OAuthCommonResult.Cancelled, OAuthCommonResult.Failed, OAuthCommonResult.Failed), results);
        assertNull(adapter.getConnectResult());
        // The adapter does not claim request code 1 with result 0.
        assertFalse(adapter.handleOnActivityResult(controller.get(), 1, 0, null));

        // With no token, reconnect fails once, to the listener that asked, and starts no login.
        List<OAuthCommonResult> again = new ArrayList<>();
        assertFalse(adapter.reconnect((a, r) -> again.add(r)));
        idle(10);
        assertEquals(List.of(OAuthCommonResult.Failed), again);

        // Once the bound activity is destroyed, connect refuses just as it did before init.
        controller.pause().stop().destroy();
        assertFalse(adapter.connect((a, r) -> results.add(r)));
    }

    @Test
    public void aProfileBecomesTheConnectResultAndSurvivesAParcel() throws Exception {
        // No init here. connect(null) still goes through, and the success stores token-2, which
        // the connect result later carries.
        adapter.connect(null);
        adapter.onSuccess(new LoginResult(new AccessToken("token-2")));
        // The listener is set after connect(null), so the only result recorded is the Success from
        // fireSucccess.
        adapter.listener = (a, r) -> results.add(r);
        // The JSON's id, name, email and nested picture.data.url become the connect result's uid,
        // nickname, email and profileUrl.
        adapter.fireSucccess(new JSONObject("{\"id\":\"42\",\"name\":\"Rune\",\"email\":\"r@example.com\",\"picture\":{\"data\":{\"url\":\"https://img.example/42.jpg\"}}}"));

        assertEquals(List.of(OAuthCommonResult.Success), results);
        // Writing the result and reading it back shows that every field is written and read in
        // matching order.
        Parcel parcel = Parcel.obtain();
        adapter.getConnectResult().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        OAuthConnectResult copy = OAuthConnectResult.CREATOR.createFromParcel(parcel);
        assertEquals("token-2", copy.getAccessToken());
        assertEquals("42", copy.getUid());
        assertEquals("r@example.com", copy.getEmail());
        assertEquals("Rune", copy.getNickname());
        assertEquals("https://img.example/42.jpg", copy.getProfileUrl());

        // revokeAccess(null) reports a second Success to the adapter's listener and leaves the
        // connect result in place.
        assertTrue(adapter.revokeAccess(null));
        assertEquals(List.of(OAuthCommonResult.Success, OAuthCommonResult.Success), results);
        assertEquals("42", adapter.getConnectResult().getUid());
    }
}
