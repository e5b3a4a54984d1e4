/*
 * Keeps only the rows of a period cursor that pass every supplied filter, and exposes them as a
 * shorter cursor. The constructor scans the wrapped cursor once and runs each row through twelve
 * checks in turn: period preset, date range, weekdays, start and finish time of day, earnings,
 * distance, duration, trip count and three earnings ratios. It records the source position of each
 * row that no check rejects. A null filter argument, a bound of -58347 or a period of -58347
 * disables that check. Navigation then works on the recorded positions and moves the wrapped
 * cursor to the matching source row, so getters read the visible row.
 */
package com.syvabex.driverearnings.utils;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An implementation of {@link Cursor} that wraps another cursor and
 * hides the rows that do not meet the filter conditions.
 * A filter bound of -58347 means that bound is not set.
 */
public class PeriodFilteredCursor extends CursorWrapper {
    /**
     * Source positions of kept rows in scan order; its size is getCount(), and index i is visible
     * position i.
     */
    private List<Integer> matchedPositions = new ArrayList<>();
    private int currentPosition = -1;
    /**
     * When false, the period_to_fuel amount is added to period_earnings before every
     * earnings-based check.
     */
    private boolean excludeFuel;

    /**
     * Creates a new PeriodFilteredCursor.
     *
     * @param cursor The Cursor to wrap.
     */
    public PeriodFilteredCursor(Cursor cursor,
                                int period,
                                Pair<Long, Long> periodRange,
                                String days,
                                Pair<Long, Long> startHours,
                                Pair<Long, Long> finishHours,
                                Pair<Float, Float> earnings,
                                Pair<Float, Float> distance,
                                Pair<Float, Float> duration,
                                Pair<Integer, Integer> tripCount,
                                Pair<Float, Float> earningsPerKm,
                                Pair<Float, Float> earningsPerHour,
                                Pair<Float, Float> earningsPerTrip,
                                boolean excludeFuel) {
        super(cursor);
        // Assigned before the scan because the earnings checks read it while the constructor runs.
        this.excludeFuel = excludeFuel;

        // Scanning starts from the wrapped cursor's current position, so only rows after it are
        // checked; a freshly queried cursor sits before its first row. The first check that
        // returns true skips the row, and the checks after it are not evaluated.
        while (cursor.moveToNext()) {
            if (isOutsidePeriod(period, cursor)) continue;
            if (isOutsideDateRange(periodRange, cursor)) continue;
            if (isOutsideWeekday(days, cursor)) continue;
            if (isOutsideStartHourRange(startHours, cursor)) continue;
            if (isOutsideFinishHourRange(finishHours, cursor)) continue;
            if (isOutsideEarningsRange(earnings, cursor)) continue;
            if (isOutsideDistanceRange(distance, cursor)) continue;
            if (isOutsideDurationRange(duration, cursor)) continue;
            if (isOutsideTripCount(tripCount, cursor)) continue;
            if (isOutsideEarningsPerKm(earningsPerKm, cursor)) continue;
            if (isOutsideEarningsPerHour(earningsPerHour, cursor)) continue;
            if (isOutsideEarningsPerTrip(earningsPerTrip, cursor)) continue;

            matchedPositions.add(cursor.getPosition());
        }
        // Leaves the wrapped cursor before its first row, matching this wrapper's own starting
        // position of -1.
        cursor.moveToPosition(-1);
    }

    private boolean isOutsideDurationRange(Pair<Float, Float> durationRange, Cursor cursor) {
        if (durationRange == null) return false;

        int duration = cursor.getInt(cursor.getColumnIndex("period_duration"));
        // Scales the stored duration by 1/3600; 7200 gives 2.0 hours.
        float hours = duration * 0.0025F / 9.0F;

        // Every range check has this shape: a value below the lower bound or above the upper bound
        // is outside, values equal to a bound pass, and either bound can be left open with -58347.
        if (durationRange.first != -58347.0F) {
            if (durationRange.first > hours) return true;
        }
        if (durationRange.second != -58347.0F) {
            return durationRange.second < hours;
        }
        return false;
    }

    private boolean isOutsideEarningsRange(Pair<Float, Float> earningsRange, Cursor cursor) {
        if (earningsRange == null) return false;

        int earningsColumn = cursor.getColumnIndex("period_earnings");
        int fuelColumn = cursor.getColumnIndex("period_to_fuel");
        float earnings = cursor.getFloat(earningsColumn);
        // Earnings here include fuel unless excludeFuel is set; 80.0 earnings and 12.5 to fuel
        // compare as 92.5.
        if (!excludeFuel) earnings += cursor.getFloat(fuelColumn);

        if (earningsRange.first != -58347.0F) {
            if (earningsRange.first > earnings) return true;
        }
        if (earningsRange.second != -58347.0F) {
            return earningsRange.second < earnings;
        }
        return false;
    }

    private boolean isOutsideFinishHourRange(Pair<Long, Long> finishHourRange, Cursor cursor) {
        if (finishHourRange == null) return false;

        // Only the hour and minute are compared, in the device's default time zone; the dates and
        // seconds of the row and of both bounds are ignored.
        long time = cursor.getLong(cursor.getColumnIndex("period_final_time"));
        Calendar periodTime = Calendar.getInstance();
        periodTime.setTimeInMillis(time);

        if (finishHourRange.first != -58347L) {
            Calendar filterStartHour = Calendar.getInstance();
            filterStartHour.setTimeInMillis(finishHourRange.first);
            // Lower bound: an earlier hour, or the same hour with an earlier minute, is outside;
            // with 08:30, 08:15 is rejected and 08:30 passes.
            if (periodTime.get(Calendar.HOUR_OF_DAY) < filterStartHour.get(Calendar.HOUR_OF_DAY))
                return true;
            else if (periodTime.get(Calendar.HOUR_OF_DAY) == filterStartHour.get(Calendar.HOUR_OF_DAY))
                if (periodTime.get(Calendar.MINUTE) < filterStartHour.get(Calendar.MINUTE))
                    return true;
        }

        if (finishHourRange.second != -58347L) {
            Calendar filterFinishHour = Calendar.getInstance();
            filterFinishHour.setTimeInMillis(finishHourRange.second);
            // Upper bound: with 17:00, 17:00 passes while 17:01 and 18:00 are rejected.
            if (periodTime.get(Calendar.HOUR_OF_DAY) > filterFinishHour.get(Calendar.HOUR_OF_DAY))
                return true;
            else if (periodTime.get(Calendar.HOUR_OF_DAY) == filterFinishHour.get(Calendar.HOUR_OF_DAY))
                return periodTime.get(Calendar.MINUTE) > filterFinishHour.get(Calendar.MINUTE);
        }
        return false;
    }

    private boolean isOutsideStartHourRange(Pair<Long, Long> startHourRange, Cursor cursor) {
        if (startHourRange == null) return false;

        // The same hour-and-minute comparison as the finish check, applied to the period's start
        // time.
        long time = cursor.getLong(cursor.getColumnIndex("period_initial_time"));
        Calendar periodTime = Calendar.getInstance();
        periodTime.setTimeInMillis(time);

        if (startHourRange.first != -58347L) {
            Calendar filterStartHour = Calendar.getInstance();
            filterStartHour.setTimeInMillis(startHourRange.first);
            if (periodTime.get(Calendar.HOUR_OF_DAY) < filterStartHour.get(Calendar.HOUR_OF_DAY))
                return true;
            else if (periodTime.get(Calendar.HOUR_OF_DAY) == filterStartHour.get(Calendar.HOUR_OF_DAY))
                if (periodTime.get(Calendar.MINUTE) < filterStartHour.get(Calendar.MINUTE))
                    return true;
        }

        if (startHourRange.second != -58347L) {
            Calendar filterFinishHour = Calendar.getInstance();
            filterFinishHour.setTimeInMillis(startHourRange.second);
            if (periodTime.get(Calendar.HOUR_OF_DAY) > filterFinishHour.get(Calendar.HOUR_OF_DAY))
                return true;
            else if (periodTime.get(Calendar.HOUR_OF_DAY) == filterFinishHour.get(Calendar.HOUR_OF_DAY))
                return periodTime.get(Calendar.MINUTE) > filterFinishHour.get(Calendar.MINUTE);
        }
        return false;
    }

    private boolean isOutsidePeriod(int period, Cursor cursor) {
        // -58347 means no preset; a value outside 0 to 5 also keeps every row, because the switch
        // has no default case.
        if (period == -58347) {
            return false;
        }

        long initialTime = cursor.getLong(cursor.getColumnIndex("period_initial_time"));
        Calendar periodTime = Calendar.getInstance();
        periodTime.setTimeInMillis(initialTime);
        // Now is read for each row, so every comparison is relative to the moment of the scan.
        Calendar currentTime = Calendar.getInstance();

        switch (period) {
            case 0: // today
                // Day of year repeats every year, so the year is compared too.
                if (periodTime.get(Calendar.DAY_OF_YEAR) != currentTime.get(Calendar.DAY_OF_YEAR) ||
                        periodTime.get(Calendar.YEAR) != currentTime.get(Calendar.YEAR)) {
                    return true;
                }
                break;

            case 1: // this week, weeks starting on Monday
                // Set on both calendars so WEEK_OF_YEAR is counted the same way for each. A week
                // number comes back only a year later, so the same number less than 15 days apart
                // is the same week, also when that week spans the new year.
                periodTime.setFirstDayOfWeek(Calendar.MONDAY);
                currentTime.setFirstDayOfWeek(Calendar.MONDAY);
                if (periodTime.get(Calendar.WEEK_OF_YEAR) != currentTime.get(Calendar.WEEK_OF_YEAR) ||
                        Math.abs(currentTime.getTimeInMillis() - initialTime) > 1296000000L) {
                    return true;
                }
                break;

            case 2: // this month
                // The month is paired with the year so that the same month of another year is
                // rejected.
                if (periodTime.get(Calendar.MONTH) != currentTime.get(Calendar.MONTH) ||
                        periodTime.get(Calendar.YEAR) != currentTime.get(Calendar.YEAR)) {
                    return true;
                }
                break;

            case 3: // last 7 days
                // 604800000 ms is 7 days; only a maximum age is checked, so a start time later
                // than now gives a negative difference and is kept.
                if (currentTime.getTimeInMillis() - initialTime > 604800000L) {
                    return true;
                }
                break;

            case 4: // last 15 days
                // 1296000000 ms is 15 days.
                if (currentTime.getTimeInMillis() - initialTime > 1296000000L) {
                    return true;
                }
                break;

            case 5: // last 30 days
                // 2592000000 ms is 30 days, counted back from now rather than by calendar month.
                if (currentTime.getTimeInMillis() - initialTime > 2592000000L) {
                    return true;
                }
                break;
        }
        return false;
    }

    private boolean isOutsideEarningsPerKm(Pair<Float, Float> earningsPerKmRange, Cursor cursor) {
        if (earningsPerKmRange == null) return false;

        int earningsColumn = cursor.getColumnIndex("period_earnings");
        int fuelColumn = cursor.getColumnIndex("period_to_fuel");
        int distanceColumn = cursor.getColumnIndex("period_distance");
        // Stored distance is scaled by 0.01, so 1250 becomes 12.5 km.
        float distance = cursor.getInt(distanceColumn) * 0.01F;
        float earnings = cursor.getFloat(earningsColumn);
        if (!excludeFuel) earnings += cursor.getFloat(fuelColumn);
        // Rounds the ratio to two decimals before comparing: 25.0 over 12.5 km gives 2.0, and 10.0
        // over 3.0 km gives 3.33.
        earnings = Math.round(earnings / distance * 100) / 100f;

        if (earningsPerKmRange.first != -58347.0F) {
            if (earningsPerKmRange.first > earnings) return true;
        }
        if (earningsPerKmRange.second != -58347.0F) {
            return earningsPerKmRange.second < earnings;
        }
        return false;
    }

    private boolean isOutsideEarningsPerHour(Pair<Float, Float> earningsPerHourRange, Cursor cursor) {
        if (earningsPerHourRange == null) return false;

        int earningsColumn = cursor.getColumnIndex("period_earnings");
        int fuelColumn = cursor.getColumnIndex("period_to_fuel");
        int durationColumn = cursor.getColumnIndex("period_duration");
        // Uses the same scaling as the duration check, so 5400 becomes 1.5 hours, and 30.0
        // earnings give 20.0 per hour.
        float duration = cursor.getInt(durationColumn) * 0.0025F / 9.0F;
        float earnings = cursor.getFloat(earningsColumn);
        if (!excludeFuel) earnings += cursor.getFloat(fuelColumn);
        earnings = Math.round(earnings / duration * 100) / 100f;

        if (earningsPerHourRange.first != -58347.0F) {
            if (earningsPerHourRange.first > earnings) return true;
        }
        if (earningsPerHourRange.second != -58347.0F) {
            return earningsPerHourRange.second < earnings;
        }
        return false;
    }

    private boolean isOutsideEarningsPerTrip(Pair<Float, Float> earningsPerTripRange, Cursor cursor) {
        if (earningsPerTripRange == null) return false;

        int earningsColumn = cursor.getColumnIndex("period_earnings");
        int fuelColumn = cursor.getColumnIndex("period_to_fuel");
        int tripNumberColumn = cursor.getColumnIndex("period_number_of_trips");
        // Read as a float so the division below is floating point; 45.0 over 4 trips gives 11.25.
        float tripNumber = cursor.getFloat(tripNumberColumn);
        float earnings = cursor.getFloat(earningsColumn);
        if (!excludeFuel) earnings += cursor.getFloat(fuelColumn);
        earnings = Math.round(earnings / tripNumber * 100) / 100f;

        if (earningsPerTripRange.first != -58347.0F) {
            if (earningsPerTripRange.first > earnings) return true;
        }
        if (earningsPerTripRange.second != -58347.0F) {
            return earningsPerTripRange.second < earnings;
        }
        return false;
    }

    private boolean isOutsideWeekday(String days, Cursor cursor) {
        if (days == null) return false;

        long time = cursor.getLong(cursor.getColumnIndex("period_initial_time"));
        Calendar periodDay = Calendar.getInstance();
        periodDay.setTimeInMillis(time);
        // Calendar numbers days from 1 (Sunday) to 7 (Saturday). The row is kept when that digit
        // appears anywhere in days, so "246" keeps Monday, Wednesday and Friday.
        int dayOfWeek = periodDay.get(Calendar.DAY_OF_WEEK);

        return !days.contains(String.valueOf(dayOfWeek));
    }

    private boolean isOutsideTripCount(Pair<Integer, Integer> tripCountRange, Cursor cursor) {
        if (tripCountRange == null) return false;

        // Both bounds are inclusive; with 3 to 5, counts 3 and 5 pass and 6 is rejected.
        int tripCount = cursor.getInt(cursor.getColumnIndex("period_number_of_trips"));
        if (tripCountRange.first != -58347) {
            if (tripCountRange.first > tripCount) return true;
        }
        if (tripCountRange.second != -58347) {
            return tripCountRange.second < tripCount;
        }
        return false;
    }

    private boolean isOutsideDateRange(Pair<Long, Long> periodRange, Cursor cursor) {
        if (periodRange == null) return false;

        // Compared by year, then day of year, so only the calendar day of each bound counts and
        // both end days are included.
        long time = cursor.getLong(cursor.getColumnIndex("period_initial_time"));
        Calendar periodDay = Calendar.getInstance();
        periodDay.setTimeInMillis(time);

        if (periodRange.first != -58347L) {
            Calendar filterStartDay = Calendar.getInstance();
            filterStartDay.setTimeInMillis(periodRange.first);
            // An earlier year is outside even when its day of year is larger; day 360 of one year
            // still falls before day 2 of the next.
            if (periodDay.get(Calendar.YEAR) < filterStartDay.get(Calendar.YEAR)) return true;
            if (periodDay.get(Calendar.YEAR) == filterStartDay.get(Calendar.YEAR)) {
                if (periodDay.get(Calendar.DAY_OF_YEAR) < filterStartDay.get(Calendar.DAY_OF_YEAR)) {
                    return true;
                }
            }
        }

        if (periodRange.second != -58347L) {
            Calendar filterFinishDay = Calendar.getInstance();
            filterFinishDay.setTimeInMillis(periodRange.second);
            // A later year is rejected outright, and a year strictly between the bound years
            // passes without any day comparison.
            if (periodDay.get(Calendar.YEAR) > filterFinishDay.get(Calendar.YEAR)) return true;
            if (periodDay.get(Calendar.YEAR) == filterFinishDay.get(Calendar.YEAR)) {
                return periodDay.get(Calendar.DAY_OF_YEAR) > filterFinishDay.get(Calendar.DAY_OF_YEAR);
            }
        }
        return false;
    }

    private boolean isOutsideDistanceRange(Pair<Float, Float> distanceRange, Cursor cursor) {
        if (distanceRange == null) return false;

        int distanceColumn = cursor.getColumnIndex("period_distance");
        int distance = cursor.getInt(distanceColumn);
        float km = distance * 0.01F;

        if (distanceRange.first != -58347.0F) {
            if (distanceRange.first > km) return true;
        }
        if (distanceRange.second != -58347.0F) {
            return distanceRange.second < km;
        }
        return false;
    }

    @Override
    public int getCount() {
        return matchedPositions.size();
    }

    @Override
    public int getPosition() {
        return currentPosition;
    }

    @Override
    public final boolean isAfterLast() {
        // With no rows, isAfterLast and isBeforeFirst both report true.
        return getCount() == 0 || currentPosition == getCount();
    }

    @Override
    public final boolean isBeforeFirst() {
        return getCount() == 0 || currentPosition == -1;
    }

    @Override
    public final boolean isFirst() {
        return currentPosition == 0 && getCount() != 0;
    }

    @Override
    public final boolean isLast() {
        int cnt = getCount();
        return currentPosition == cnt - 1 && cnt != 0;
    }

    @Override
    public final boolean move(int offset) {
        // Relative moves add to the visible position, so move(2) from visible 0 lands on visible 2
        // whatever source rows lie between.
        return moveToPosition(currentPosition + offset);
    }

    @Override
    public final boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public final boolean moveToLast() {
        return moveToPosition(getCount() - 1);
    }

    @Override
    public final boolean moveToNext() {
        return moveToPosition(currentPosition + 1);
    }

    @Override
    public boolean moveToPosition(int position) {
        // Make sure position isn't past the end of the cursor
        final int count = getCount();
        if (position >= count) {
            // Targets at or past the end park on the after-last position count and fail; negative
            // targets park on -1.
            currentPosition = count;
            return false;
        }

        if (position < 0) {
            currentPosition = -1;
            return false;
        }

        // With [0, 2, 4], visible position 1 reads source row 2.
        int mappedPosition = matchedPositions.get(position);
        boolean moved = mappedPosition == -1 || super.moveToPosition(mappedPosition);
        // If the wrapped cursor refuses the move, this position resets to before-first.
        currentPosition = moved ? position : -1;
        return moved;
    }

    @Override
    public final boolean moveToPrevious() {
        return moveToPosition(currentPosition - 1);
    }
}
