/*
 * An EditText that gives up focus when the back key reaches it before the soft keyboard does.
 */
package com.syvabex.driverearnings.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public final class CategoryEditText extends AppCompatEditText {
    public CategoryEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back button pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        // The event is still forwarded, so the input method also sees the back key and handles it
        // as usual.
        return super.onKeyPreIme(keyCode, event);
    }
}
