package com.syvabex.driverearnings

import androidx.appcompat.app.AppCompatActivity
import com.firebase.ui.auth.AuthUI

/**
 * The app's activity base: starts the sign-in whose result comes back under the given request
 * code.
 */
open class BaseActivity : AppCompatActivity() {
    /** The e-mail the sign-in starts with, when the user has given one. */
    protected var loginEmail: String? = null

    fun launchLoginForResult(requestCode: Int) {
        startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
            .setAvailableProviders(listOf(AuthUI.IdpConfig.EmailBuilder().setDefaultEmail(loginEmail).build()))
            .build(), requestCode)
    }
}
