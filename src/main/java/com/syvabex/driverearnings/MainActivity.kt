package com.syvabex.driverearnings

import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class MainActivity : BaseActivity() {

    internal class EmailTextWatcher(private val mButton: Button) : TextWatcher {

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // The button is enabled only when the text has at least one character above a space,
            // so input made only of spaces or control characters leaves it disabled.
            mButton.setEnabled(charSequence.toString().trim { it <= ' ' }.length > 0)
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

        override fun afterTextChanged(editable: Editable) {}
    }

    /**
     * Starts login with request code 252, which differs from the restore action's 253 so the two
     * results can be told apart.
     */
    internal class BackupLoginAction(private val activity: MainActivity) : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            activity.launchLoginForResult(252)
        }
    }

    internal class RestoreLoginAction(private val activity: MainActivity) : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            activity.launchLoginForResult(253)
        }
    }

    /**
     * Closing the dialog is the only effect.
     */
    internal object BackupCancelAction : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            // Do nothing.
        }
    }

    internal object RestoreCancelAction : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            // Do nothing.
        }
    }
}
