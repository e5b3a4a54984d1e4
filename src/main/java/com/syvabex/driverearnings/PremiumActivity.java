/*
 * Shows the activity_premium layout as this screen's content and adds no behavior of its own.
 */
package com.syvabex.driverearnings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PremiumActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
    }
}
