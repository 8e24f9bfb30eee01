/*
 * Stand-in for Firebase Authentication (firebase-auth, not served by any registry here); no
 * sign-in service is reached. Nobody is signed in until a phone number is signed in through
 * signInWithPhoneNumber, which only a test or the start calls (playing the sign-in screen).
 */
package com.google.firebase.auth;

import android.content.Intent;

public class FirebaseAuth {

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    private FirebaseUser mUser;

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        return mUser;
    }

    /**
     * Signs the phone number in and returns the result the sign-in screen hands back, carrying it.
     */
    public Intent signInWithPhoneNumber(String phoneNumber) {
        mUser = new FirebaseUser(phoneNumber);
        return new Intent().putExtra(FirebaseUser.EXTRA_PHONE_NUMBER, phoneNumber);
    }

    public void signOut() {
        mUser = null;
    }
}
