package com.syvabex.driverearnings.utils

/** [NumberUtils.parseFloatOrZero] as a String extension. */
fun String.parseFloatOrZero(): Float = NumberUtils.parseFloatOrZero(this)

/** [NumberUtils.parseIntOrZero] as a String extension. */
fun String.parseIntOrZero(): Int = NumberUtils.parseIntOrZero(this)
