package com.syvabex.driverearnings.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class HtmlUtils {
    public static final HtmlUtils.Companion companion = new HtmlUtils.Companion((DefaultConstructorMarker) null);

    public static Spanned fromHtml(String source) {
        return companion.fromHtml(source);
    }

    public static final class Companion {

        /**
         * API 24 and above need the flags overload; older versions only have the single-argument
         * form. Rejects a null source.
         */
        public final Spanned fromHtml(String source) {
            Intrinsics.checkNotNullParameter(source, "source");
            return (Build.VERSION.SDK_INT >= 24) ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(source);
        }

        private Companion() {
        }

        /**
         * The argument is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
