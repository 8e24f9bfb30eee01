/*
 * Stand-in for FirebaseUI Auth (not served by any registry here): builds the intent of the
 * sign-in screen, which the host (a test, here) answers, and signs out through FirebaseAuth.
 */
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN";

    public static AuthUI getInstance() {
        return new AuthUI();
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public void signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
    }

    public static class IdpConfig {

        private final String mProviderId;

        private IdpConfig(String providerId) {
            mProviderId = providerId;
        }

        public static class Builder {

            private final String mProviderId;

            public Builder(String providerId) {
                mProviderId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(mProviderId);
            }
        }
    }

    public static class SignInIntentBuilder {

        private final ArrayList<String> mProviders = new ArrayList<>();
        private boolean mSmartLock = true;

        public SignInIntentBuilder setProviders(List<IdpConfig> providers) {
            for (IdpConfig config : providers) mProviders.add(config.mProviderId);
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            mSmartLock = enabled;
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN)
                    .putStringArrayListExtra("providers", mProviders)
                    .putExtra("smart_lock", mSmartLock);
        }
    }
}
