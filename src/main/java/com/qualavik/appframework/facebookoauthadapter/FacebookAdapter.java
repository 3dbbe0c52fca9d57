/*
 * Adapts Facebook login to the OAuthAdapter contract. init must run first to create the callback
 * manager. connect then starts a login for public_profile and email, with this object registered
 * as the callback, and the host activity must pass its results through handleOnActivityResult. On
 * success the access token is kept, and a Graph "me" request fetches the profile. Its fields fill
 * a new connectResult before the stored listener hears Success. Cancellation and errors report
 * Cancelled or Failed to the same listener.
 */
package com.qualavik.appframework.facebookoauthadapter;

import android.content.Intent;
import android.os.Bundle;

import com.qualavik.appframework.base.BaseActivity;
import com.qualavik.appframework.oauth.OAuthAdapter;
import com.qualavik.appframework.oauth.OAuthConnectResult;
import com.qualavik.appframework.oauth.OnOAuthCommonResult;
import com.qualavik.appframework.util.JSONUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookAdapter extends OAuthAdapter
    implements FacebookCallback<LoginResult>
{
    /** Result listener */
    OnOAuthCommonResult listener;

    /** FB accessToken */
    AccessToken fbAccessToken;

    /** FB callback */
    CallbackManager fbCallbackManager;



    @Override
    public String getName()
    {
        return "facebook";
    }


    @Override
    public boolean connect(OnOAuthCommonResult result)
    {
        // Refuses without changing the listener when init has not run, when close has cleared the
        // callback manager, or when baseActivity is null.
        if(fbCallbackManager == null
                || baseActivity == null)
            return false;
        listener = result;

        List<String> permissionNeeds = Arrays.asList("public_profile", "email");

        // Logs out any current session first so the login flow starts fresh; any exception from
        // the logout is ignored so the login still proceeds.
        try {
            LoginManager.getInstance().logOut();
        } catch (Throwable e) {
        }
        LoginManager.getInstance().registerCallback(fbCallbackManager, this);
        LoginManager.getInstance().logInWithReadPermissions(baseActivity, permissionNeeds);

        return true;
    }

    @Override
    public boolean reconnect(OnOAuthCommonResult result) {
        listener = result;

        // With no cached access token there is nothing to restore, so the listener gets Failed
        // rather than Cancelled.
        if(AccessToken.getCurrentAccessToken() == null) {
            // fail
            fireFaildResult(false);
            return false;
        }

        List<String> permissionNeeds = Arrays.asList("public_profile", "email");

        LoginManager.getInstance().registerCallback(fbCallbackManager, this);
        LoginManager.getInstance().logInWithReadPermissions(baseActivity, permissionNeeds);

        return true;
    }

    @Override
    public boolean revokeAccess(OnOAuthCommonResult result) {
        try {
            LoginManager.getInstance().logOut();
        } catch (Throwable e) {
        }
        // Passing null reports Success without building a new connectResult.
        fireSucccess(null);
        return true;
    }

    @Override
    public boolean init(BaseActivity context)
    {
        super.init(context);
        fbCallbackManager = CallbackManager.Factory.create();
        return true;
    }
    @Override
    public void close()
    {
        super.close();
        fbCallbackManager = null;
    }

    @Override
    public boolean handleOnActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent data)
    {
        // Returns false once closed; otherwise true only when Facebook's callback manager consumed
        // the result, which is what triggers onSuccess, onCancel or onError.
        return (fbCallbackManager != null && fbCallbackManager.onActivityResult(requestCode, resultCode, data));
    }

    @Override
    public void onSuccess(LoginResult loginResult)
    {
        // Keeps the token so fireSucccess can copy its string into connectResult after the profile
        // request finishes.
        fbAccessToken = loginResult.getAccessToken();
        sendMeRequest();
    }

    void sendMeRequest()
    {
        GraphRequest request = GraphRequest.newMeRequest(
                fbAccessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject json, GraphResponse response) {
                        // A response without a JSON object counts as a failure, never as a
                        // cancellation.
                        if(json == null) {
                            fireFaildResult(false);
                            return;
                        }
                        fireSucccess(json);
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,picture.height(100)");
        request.setParameters(parameters);
        request.executeAsync();
    }


    /**
     * Maps cancelled to Cancelled and anything else to Failed; does nothing when no listener is
     * set.
     */
    void fireFaildResult(boolean cancelled)
    {
        if(listener != null) {
            listener.onOAuthCommonResult(FacebookAdapter.this,
                    cancelled ? OnOAuthCommonResult.OAuthCommonResult.Cancelled : OnOAuthCommonResult.OAuthCommonResult.Failed);
        }
    }

    void fireSucccess(JSONObject json)
    {
        String id = null, email = null, name = null, photoUrl = null;

        if(json != null) {
            id = JSONUtil.getJsonString(json, "id");
            email = JSONUtil.getJsonString(json, "email");
            name = JSONUtil.getJsonString(json, "name");
            // The picture URL sits two levels down, under picture and then data, so it is read
            // through both nested objects.
            JSONObject pictureObj = JSONUtil.getJsonObject(json, "picture");
            pictureObj = JSONUtil.getJsonObject(pictureObj, "data");
            photoUrl = JSONUtil.getJsonString(pictureObj, "url");
            connectResult = new OAuthConnectResult();

            connectResult.setSuccessResult(fbAccessToken.getToken(), id, email, name, photoUrl);
        }
        if (listener != null) {
            listener.onOAuthCommonResult(FacebookAdapter.this, OnOAuthCommonResult.OAuthCommonResult.Success);
        }

    }

    @Override
    public void onCancel()
    {
        fireFaildResult(true);
    }

    @Override
    public void onError(FacebookException error) {
        fireFaildResult(false);
    }
}
