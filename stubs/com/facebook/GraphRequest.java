// Stand-in for the Facebook SDK's GraphRequest (the SDK is not in this build): the Graph service
// is not reachable, so a "me" request answers with no data.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        // The token is ignored here, whereas the SDK sends it with the request.
        return new GraphRequest(callback);
    }

    /** The fields asked for don't matter here: the answer carries no data. */
    public void setParameters(Bundle parameters) {
    }

    /** Answers on the main thread, as the SDK does, with no data. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(null, new GraphResponse());
            }
        });
    }
}
