package com.syvabex.driverearnings;

/**
 * View ids of the period map screen.
 */
public final class ViewIds {
    public static final int TRIP_MARKER_LABEL = R.id.trip_marker_label;
    public static final int PREVIOUS_TRIP_BUTTON = R.id.previous_trip_button;
    public static final int NEXT_TRIP_BUTTON = R.id.next_trip_button;
}
