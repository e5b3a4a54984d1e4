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
    public long getDurationMillis() {
        return duration;
    }

    /** The bar width in minutes. */
    public float computeTimeFare() {
        return duration / 60f;
    }

    /** The bar height: the value shown. */
    public float getDistance() {
        return value;
    }

    /** The bar colour. */
    public int getCategoryIndex() {
        return color;
    }

    /** A pause fills the whole height. */
    public boolean isCompleted() {
        return pause;
    }

    /** A divider starts a trip: a dashed line, with the previous trip's number before it. */
    public boolean isPaused() {
        return divider;
    }

    /** The trip number, 0 for none. */
    public int getStateCode() {
        return tripNumber;
    }
}
