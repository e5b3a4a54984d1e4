package com.syvabex.driverearnings.utils;

import com.bumptech.glide.p.a_2;

/**
 * Empty subclass with no members; all of its behaviour is inherited.
 */
public final class MyAppGlideModule extends a_2 {
}
