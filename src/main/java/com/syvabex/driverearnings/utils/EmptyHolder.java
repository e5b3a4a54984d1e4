/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package com.syvabex.driverearnings.utils;

public class EmptyHolder {
}
