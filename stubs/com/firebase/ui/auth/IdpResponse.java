package com.firebase.ui.auth;

import android.content.Intent;

/** Stand-in for FirebaseUI's sign-in result, read from the intent SignInActivity returns. */
public class IdpResponse {
    static final String EXTRA_EMAIL = "com.firebase.ui.auth.EMAIL";

    private IdpResponse() {
    }

    /** Null when the screen was left without signing in. */
    public static IdpResponse fromResultIntent(Intent data) {
        return data == null || data.getStringExtra(EXTRA_EMAIL) == null ? null : new IdpResponse();
    }

    /** SignInActivity refuses a bad e-mail on the screen itself, so a response carries no error. */
    public Exception getError() {
        return null;
    }
}
