/*
 * Shows the welcome page. When the start button is tapped, it records in the "last_values"
 * preferences that the page should not appear again, opens the main screen and closes itself, so
 * back does not return here.
 */
package com.syvabex.driverearnings

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/**
 * Shown on the first start: the welcome page, then the main screen, never again.
 */
class WelcomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        // Adds the page only on a fresh start. After recreation the fragment manager restores the
        // page itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.welcome_container, WelcomePageFragment()).commit()
        }
        findViewById<Button>(R.id.welcome_start_button).setOnClickListener {
            getSharedPreferences("last_values", MODE_PRIVATE).edit().putBoolean("show_welcome", false).apply()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
