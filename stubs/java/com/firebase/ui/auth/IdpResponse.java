/*
 * Stand-in for FirebaseUI Auth: the sign-in screen's answer, read from its result intent.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import com.google.firebase.auth.FirebaseUser;

public class IdpResponse {

    private final String mPhoneNumber;

    private IdpResponse(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /**
     * Null when the intent carries no signed-in phone number.
     */
    public static IdpResponse fromResultIntent(Intent data) {
        String phone = data == null ? null : data.getStringExtra(FirebaseUser.EXTRA_PHONE_NUMBER);
        return phone == null ? null : new IdpResponse(phone);
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String toString() {
        return "IdpResponse{phoneNumber='" + mPhoneNumber + "'}";
    }
}
