package com.syvabex.driverearnings;

/**
 * One bar of the period graph: PeriodActivity builds it from a trip, PeriodGraphic draws it.
 * The start time is in milliseconds and the duration in seconds.
 */
public class RideSnapshot {
    private final long startTime;
    private final long duration;
    private final float value;
    private final int color;
    private final boolean divider;
    private final boolean pause;
    private final int tripNumber;

    public RideSnapshot(long startTime, long duration, float value, int color, boolean divider,
                        boolean pause, int tripNumber) {
        this.startTime = startTime;
        this.duration = duration;
        this.value = value;
        this.color = color;
        this.divider = divider;
        this.pause = pause;
        this.tripNumber = tripNumber;
    }

    public long getStartTime() {
        return startTime;
    }

    /** The duration in seconds; PeriodGraphic multiplies it by 1000 for the end time. */
    public long getDuration() {
        return duration;
    }

    /** The bar width in minutes. */
    public float getDurationMinutes() {
        return duration / 60f;
    }

    /** The bar height: the value shown. */
    public float getValue() {
        return value;
    }

    /** The bar colour. */
    public int getColor() {
        return color;
    }

    /** A pause fills the whole height. */
    public boolean isPause() {
        return pause;
    }

    /** A divider starts a trip: a dashed line, with the previous trip's number before it. */
    public boolean isDivider() {
        return divider;
    }

    /** The trip number, 0 for none. */
    public int getTripNumber() {
        return tripNumber;
    }
}
