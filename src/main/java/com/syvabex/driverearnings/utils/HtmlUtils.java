/*
 * Parses an HTML string into styled text, using legacy mode on API 24 and later and the
 * single-argument form on older versions.
 */
package com.syvabex.driverearnings.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.Objects;

public final class HtmlUtils {

    public static Spanned fromHtml(String source) {
        Objects.requireNonNull(source, "source");
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(source);
    }
}
