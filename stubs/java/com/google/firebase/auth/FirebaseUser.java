/*
 * Stand-in for Firebase Authentication: the signed-in user, known by its phone number.
 */
package com.google.firebase.auth;

public class FirebaseUser {

    public static final String EXTRA_PHONE_NUMBER = "com.google.firebase.auth.PHONE_NUMBER";

    private final String mPhoneNumber;

    FirebaseUser(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
