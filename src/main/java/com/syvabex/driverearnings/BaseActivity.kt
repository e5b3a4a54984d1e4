package com.syvabex.driverearnings

import androidx.appcompat.app.AppCompatActivity
import com.firebase.ui.auth.AuthUI

/**
 * The app's activity base: starts the sign-in whose result comes back under the given request
 * code.
 */
open class BaseActivity : AppCompatActivity() {
    fun launchLoginForResult(requestCode: Int) {
        startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder().build(), requestCode)
    }
}
