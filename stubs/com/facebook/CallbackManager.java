// Stands in for the Facebook SDK's CallbackManager (a sign-in service that can't run here): plain stand-in. No sign-in
// activity is ever started, so no result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
