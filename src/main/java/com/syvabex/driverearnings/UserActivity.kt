/*
 * Shows the signed-in Firebase user's photo, display name and email, lets the name be edited and
 * saved, and lets the account be deleted. displayName caches the last saved name. Each way out,
 * through the up button or back, normalizes the edit field and compares it with that cache,
 * offering a save dialog when they differ. Saving updates the Auth profile first and writes the
 * Firestore user document only after that succeeds, with the field disabled and a progress bar
 * shown until both finish. Deletion passes through a confirmation dialog before removing the
 * Firestore document and the Auth account.
 */
package com.syvabex.driverearnings

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import com.syvabex.driverearnings.utils.GlideUtils

class UserActivity : AppCompatActivity() {

    /**
     * Holds the name last loaded or saved, the baseline that isNameChanged compares against.
     */
    private var displayName = ""
    private var user: FirebaseUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        user = FirebaseAuth.getInstance().currentUser
        loadProfile()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_user, menu)
        return true
    }

    /**
     * Without a signed-in user there is nothing to show, so the activity closes at once.
     */
    private fun loadProfile() {
        if (user == null) {
            finish()
            return
        }
        // A missing display name becomes an empty string, so an empty field counts as unchanged.
        displayName = user?.displayName ?: ""
        GlideUtils.getRequestManagerForActivity(this).load(user?.photoUrl).placeholder(R.drawable.ic_person_placeholder).circleCrop().into(findViewById<ImageView>(R.id.user_photo))
        findViewById<EditText>(R.id.user_name).setText(displayName)
        findViewById<TextView>(R.id.user_email).text = user?.email
    }

    private fun deleteAccount() {
        user?.apply {
            FirebaseFirestore.getInstance().document("users/${uid}").delete()
            // The Firestore delete above is started without waiting for its result. This
            // completion reflects only the Auth account deletion, and it hides the progress bar
            // that the dialog showed.
            delete().addOnCompleteListener {
                findViewById<ProgressBar>(R.id.user_progress).visibility = View.GONE
                if (it.isSuccessful) {
                    Toast.makeText(
                        this@UserActivity,
                        R.string.user_toast_account_deleted,
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                } else
                    Toast.makeText(
                        this@UserActivity,
                        R.string.toast_error_occurred,
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }

    /**
     * Trims the field and collapses whitespace runs to single spaces, then writes the result back
     * into the field, so later reads see the normalized text; "  a   b " becomes "a b".
     */
    private fun isNameChanged(): Boolean {
        val newValue = findViewById<EditText>(R.id.user_name).text.toString().trim()
            .replace(Regex("\\s+"), " ")
        findViewById<EditText>(R.id.user_name).setText(newValue)
        return displayName != newValue
    }

    private fun saveName(andClose: Boolean) {
        // Reads the field as isNameChanged left it, since every path that reaches here runs that
        // check first.
        val newName = findViewById<EditText>(R.id.user_name).text.toString()
        findViewById<EditText>(R.id.user_name).isEnabled = false
        findViewById<ProgressBar>(R.id.user_progress).visibility = View.VISIBLE
        val updates = UserProfileChangeRequest.Builder().setDisplayName(newName).build()
        user?.updateProfile(updates)?.addOnCompleteListener {
            if (it.isSuccessful) {
                // The cache updates once the Auth change succeeds, even if the Firestore write
                // below then fails.
                displayName = newName
                FirebaseFirestore.getInstance().document("users/${user?.uid}").update(
                    "name", newName
                ).addOnCompleteListener {
                    if (!it.isSuccessful)
                        Toast.makeText(this@UserActivity, R.string.toast_error_occurred, Toast.LENGTH_SHORT).show()
                    findViewById<EditText>(R.id.user_name).isEnabled = true
                    findViewById<ProgressBar>(R.id.user_progress).visibility = View.GONE
                    // With andClose set, the activity finishes whether or not the Firestore write
                    // succeeded.
                    if (andClose)
                        finish()
                }
            } else {
                Toast.makeText(
                    this@UserActivity,
                    R.string.toast_error_occurred,
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<EditText>(R.id.user_name).isEnabled = true
                findViewById<ProgressBar>(R.id.user_progress).visibility = View.GONE
                // With andClose set, the activity also finishes after a failed profile update, so
                // the unsaved name is dropped.
                if (andClose)
                    finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (isNameChanged()) {
                    showSaveDialog()
                } else
                    finish()
                // Returns true to mark the up button as handled in both cases.
                true
            }
            R.id.action_save -> {
                // Saving here keeps the activity open, and nothing is sent when the normalized
                // name matches the cache.
                if (isNameChanged()) {
                    saveName(false)
                }
                super.onOptionsItemSelected(item)
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun showSaveDialog() {
        val titleView =
            layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        titleView.setText(R.string.trip_dialog_save_title)
        AlertDialog.Builder(this).setCustomTitle(titleView).setMessage(R.string.trip_dialog_save_message).setPositiveButton(
            R.string.dialog_button_yes
        ) { _, _ ->
            saveName(true)
        }.setNegativeButton(R.string.dialog_button_no) { _, _ ->
            finish()
        }.create().show()
    }

    /**
     * The view argument is not read; the progress bar is shown before deleteAccount starts and is
     * hidden in its completion listener.
     */
    fun showDeleteAccountDialog(view: View) {
        val titleView =
            layoutInflater.inflate(R.layout.dialog_custom_title, null) as TextView
        titleView.setText(R.string.user_delete_account)
        val dialog =
            AlertDialog.Builder(this).setCustomTitle(titleView).setMessage(R.string.user_dialog_delete_message).setPositiveButton(
                R.string.dialog_button_delete
            ) { _, _ ->
                findViewById<ProgressBar>(R.id.user_progress).visibility = View.VISIBLE
                deleteAccount()
            }.setNegativeButton(R.string.dialog_button_no, null).create()
        dialog.show()
    }

    /**
     * Back follows the same save-or-leave check as the up button.
     */
    override fun onBackPressed() {
        if (isNameChanged()) {
            showSaveDialog()
        } else
            finish()
    }
}
