// Stand-in for the Facebook SDK's CallbackManager (the SDK is not in this build).
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns true when the result belonged to a Facebook request. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        /** No Facebook activity is ever started here, so no result is one of its own. */
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The SDK's manager returns true for its own request codes.
                    return false;
                }
            };
        }
    }
}
