/*
 * Shows a Material snackbar in its own overlay windows instead of inside an activity layout.
 * show() adds a toast-type window that holds an empty FrameLayout. Once that view is attached and
 * has a window token, a panel window holding a themed CoordinatorLayout is added on top of it with
 * that token. When the coordinator attaches, the snackbar is created in it and shown. On dismissal
 * both windows are removed, and the show and dismiss events are passed on to the optional
 * callback.
 */
package com.syvabex.driverearnings.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.syvabex.driverearnings.R;

public class SnackbarBuilder {
    private final Context context;
    private final WindowManager windowManager;
    private final CharSequence message;
    private final int duration;
    private SnackbarAction action;
    private Snackbar.Callback snackbarCallback;

    private SnackbarBuilder(Context context, CharSequence message, int duration) {
        this.context = context;
        // Both helper windows are added and removed through this one manager.
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.message = message;
        this.duration = duration;
    }

    private WindowManager.LayoutParams createLayoutParams(int type, IBinder token) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Bottom centre, resolved for left-to-right, so the placement does not change with layout
        // direction.
        layoutParams.gravity = GravityCompat.getAbsoluteGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                View.LAYOUT_DIRECTION_LTR);
        // Lets touches outside the window reach the windows beneath it instead of being consumed.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.type = type;
        // Null for the toast window; the panel window receives the toast window's token, which
        // ties it to that window.
        layoutParams.token = token;
        return layoutParams;
    }

    public static SnackbarBuilder make(Context context, CharSequence message, int duration) {
        return new SnackbarBuilder(context, message, duration);
    }

    // Adds a panel window on top of the given container that hosts the snackbar
    private void addSnackbarContainer(final FrameLayout container) {
        // Snackbar inflates its view from the coordinator's context, so this wrapper decides the
        // theme that styles it.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.FOL_Theme_SnackbarWrapper);
        final CoordinatorLayout snackbarContainer = new CoordinatorLayout(contextWrapper) {
            @Override
            public void onAttachedToWindow() {
                super.onAttachedToWindow();

                // The snackbar is built only after the panel is attached, so it has a window to
                // appear in.
                showSnackbar(container, this);
            }
        };
        // The container's token exists only once it is attached, which is why this runs from the
        // container's onAttachedToWindow.
        WindowManager.LayoutParams layoutParams = createLayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                container.getWindowToken());
        windowManager.addView(snackbarContainer, layoutParams);
    }

    private void showSnackbar(final View container, final CoordinatorLayout coordinator) {
        Snackbar snackbar = Snackbar.make(coordinator, message, duration);
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                // Remove both helper windows once the snackbar is gone
                if (coordinator.getParent() != null && container.getParent() != null) {
                    windowManager.removeView(coordinator);
                    windowManager.removeView(container);
                }
                if (snackbarCallback != null) {
                    snackbarCallback.onDismissed(transientBottomBar, event);
                }
            }

            @Override
            public void onShown(Snackbar transientBottomBar) {
                super.onShown(transientBottomBar);
                if (snackbarCallback != null) {
                    snackbarCallback.onShown(transientBottomBar);
                }
            }
        });
        if (action != null) {
            // The action is read here, when the panel attaches, not when setAction or show() is
            // called.
            snackbar.setAction(action.text, action.listener);
        }
        snackbar.show();
    }

    public SnackbarBuilder setAction(CharSequence text, View.OnClickListener listener) {
        this.action = new SnackbarAction(text, listener);
        return this;
    }

    // Shows the snackbar in an overlay window, falling back to a toast if the window can't be added
    public void show() {
        WindowManager.LayoutParams layoutParams = createLayoutParams(WindowManager.LayoutParams.TYPE_TOAST,
                null);
        try {
            final FrameLayout container = new FrameLayout(context) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    addSnackbarContainer(this);
                }
            };
            windowManager.addView(container, layoutParams);
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    private static class SnackbarAction {
        private final CharSequence text;
        private final View.OnClickListener listener;

        public SnackbarAction(CharSequence text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
