/*
 * Boots SplashActivity under Robolectric and advances the main looper until it starts another
 * activity. It then builds that activity from the started intent and prints every visible
 * non-empty text in its view tree. The loop and the print helper share nothing but the screen
 * being inspected.
 */
package com.syvabex.driverearnings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The program's start under Robolectric (README): launches SplashActivity, follows it to the
 * screen it settles on and prints what that screen shows. Run on its own, not in the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At most 100 rounds of 100 ms of looper time, so about ten seconds in all. If no activity
        // is started in that time, the splash screen itself is printed.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // The class named in the intent is loaded by name and built with that same intent,
                // so it gets the data and extras the splash screen passed. Only the first started
                // activity is followed, then the loop ends.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName(), true,
                        getClass().getClassLoader()).asSubclass(Activity.class), next).setup().get();
                // Runs what setup posted to the main looper, so the printed views include it.
                shadowOf(Looper.getMainLooper()).idle();
                break;
            }
            // A real sleep gives work on other threads time to post back before the next round.
            Thread.sleep(10);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree, because the method
        // returns before recursing.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews too, so their labels print as well. Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children keep the same indent, so the output is a flat depth-first list.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
