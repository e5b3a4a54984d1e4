/*
 * Binds rows of a trip cursor to list items, showing for each trip its number or a mode icon,
 * start time, category, surge multiplier and one chosen value. newView inflates a row and caches
 * its text views in a ViewHolder stored as the view's tag, and bindView reads the cursor's current
 * row and fills that holder. Which value appears, whether it is split into on-hold and on-trip
 * parts, and whether fuel is added back all come from fields of the PeriodActivity that bindView
 * requires as its context. The time format is read from the default shared preferences once, when
 * the adapter is built.
 */
package com.syvabex.driverearnings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.syvabex.driverearnings.utils.NumberUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TripListAdapter extends CursorAdapter {
    /**
     * SimpleDateFormat pattern for trip start times, fixed for the adapter's lifetime because it
     * is loaded only in the constructor.
     */
    private String timeFormat;

    TripListAdapter(Context ctx, Cursor c) {
        // Flags 0 means the adapter neither requeries nor observes the cursor, so new data reaches
        // the list only through a new cursor.
        super(ctx, c, 0);
        loadTimeFormat(ctx);
    }

    /**
     * Falls back to the default string resource when the preference has never been saved.
     */
    private void loadTimeFormat(Context ctx) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        timeFormat = pref.getString(ctx.getString(R.string.settings_time_format_key),
                ctx.getString(R.string.settings_time_format_default));
    }

    /**
     * Uses the default locale's separators and up to two fraction digits, so 3.5 with unit "km"
     * gives "3.5 km" and 12 gives "12 km".
     */
    private String formatWithUnit(float number, String unit) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);

        return String.format(Locale.getDefault(),"%s %s", nf.format(number), unit);
    }

    /**
     * Scales a value between mid and max onto 0 to 200; with mid 10, max 20 and value 15 it gives
     * 100, and when mid equals max it returns full green, 200.
     */
    private int greenLevel(float value, float mid, float max) {
        return mid == max ? 200 : (int)(200 * (value - mid) / (max - mid));
    }

    /**
     * Mirror of greenLevel below the mid point: with mid 10, min 0 and value 5 it gives 100, and
     * when mid equals min it returns 0.
     */
    private int redLevel(float value, float mid, float min) {
        return mid == min ? 0 : (int)(200 * (mid - value) / (mid - min));
    }

    /**
     * Values at or above the mid point get a green shade and lower values a red one; levels stay
     * within 0 to 200 only while value lies between min and max.
     */
    private void colorizeValue(TextView view, float value, float mid, float max, float min) {
        view.setTextColor(value >= mid ? Color.rgb(0, greenLevel(value, mid, max), 0) :
                Color.rgb(redLevel(value, mid, min), 0, 0));
    }

    /**
     * Caches the row's text views so bindView does not repeat findViewById on every bind.
     */
    private static class ViewHolder{
        TextView tripNumberText;
        TextView initialTimeText;
        TextView categoryText;
        TextView cancelledText;
        TextView multiplierText;
        TextView incomeText;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.trip_list_item, parent, false);
        TripListAdapter.ViewHolder mHolder = new TripListAdapter.ViewHolder();
        mHolder.tripNumberText = view.findViewById(R.id.trip_number_textview);
        mHolder.initialTimeText = view.findViewById(R.id.trip_initial_time_textview);
        mHolder.categoryText = view.findViewById(R.id.trip_list_item_category);
        mHolder.cancelledText = view.findViewById(R.id.trip_list_item_cancelled);
        mHolder.multiplierText = view.findViewById(R.id.multiplier_textview);
        mHolder.incomeText = view.findViewById(R.id.trip_income_textview);
        // bindView reads the holder back from this tag, so every row it binds must come from
        // newView.
        view.setTag(mHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Throws ClassCastException unless the adapter was built with a PeriodActivity context,
        // whose fields steer the rest of the binding.
        PeriodActivity pActivity = (PeriodActivity)context;
        TripListAdapter.ViewHolder holder = (TripListAdapter.ViewHolder)view.getTag();

        // Indexes are looked up by column name on every bind, so the query must return these exact
        // column names.
        int inProgressIndex = cursor.getColumnIndex("trip_in_progress");
        int tripNumberIndex = cursor.getColumnIndex("trip_number");
        int tripStartTimeIndex = cursor.getColumnIndex("trip_start_time");
        int tripOnHoldTimeIndex = cursor.getColumnIndex("trip_on_hold_time");
        int tripOnTripTimeIndex = cursor.getColumnIndex("trip_on_trip_time");
        int tripOnHoldDistIndex = cursor.getColumnIndex("trip_on_hold_dist");
        int tripOnTripDistIndex = cursor.getColumnIndex("trip_on_trip_dist");
        int tripModeIndex = cursor.getColumnIndex("trip_mode");
        int tripEarningsIndex = cursor.getColumnIndex("trip_earnings");
        int tripSurgeRateIndex = cursor.getColumnIndex("trip_surge_rate");
        int tripToFuelIndex = cursor.getColumnIndex("trip_to_fuel");
        int tripCategoryNameIndex = cursor.getColumnIndex("trip_category_name");
        int tripCashIndex = cursor.getColumnIndex("trip_cash");
        int tripRiderNameIndex = cursor.getColumnIndex("trip_rider_name");

        int tripNumber = cursor.getInt(tripNumberIndex);
        long tripStartTime = cursor.getLong(tripStartTimeIndex);
        // A start time of 0 is shown as the current time.
        if (tripStartTime == 0) tripStartTime = System.currentTimeMillis();
        int tripMode = cursor.getInt(tripModeIndex);
        // The column stores 1 for a trip still running.
        boolean inProgress = (cursor.getInt(inProgressIndex) == 1);
        // Surge is stored in tenths, so a stored 12 gives 1.2 and "1.2x".
        float surge = (float)cursor.getInt(tripSurgeRateIndex) * 0.1F;
        float tripToFuel = cursor.getFloat(tripToFuelIndex);
        // When showFuel is false the fuel amount is added back, so earnings 8 with fuel 2 give
        // income 10; when true, income is the stored earnings alone.
        float income = cursor.getFloat(tripEarningsIndex) + (pActivity.showFuel ? 0F : tripToFuel);

        // A new formatter per bind, built from the pattern loaded at construction.
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        String tripNumberStr = String.format(Locale.getDefault(), "#%d", tripNumber);
        String timeString = sdf.format(tripStartTime);
        String surgeString = String.format(Locale.getDefault(), "%.1fx", surge);
        String category = cursor.getString(tripCategoryNameIndex);

        // These stay 0 unless the value switch below fills them, which matters for pause rows in
        // the duration view.
        long tripOnTripTime = 0L;
        float tripOnTripDistance = 0F;
        // Rows are recycled, so each mode sets the number text, background and hint again rather
        // than relying on what a previous row left.
        switch (tripMode) {
            case 0: // regular trip
                holder.tripNumberText.setText(tripNumberStr);
                holder.tripNumberText.setBackgroundResource(R.drawable.circle_trip_number);
                holder.categoryText.setText(category);
                holder.categoryText.setHint("");
                break;
            case 2: // cancelled trip
                holder.tripNumberText.setText("");
                holder.tripNumberText.setBackgroundResource(R.drawable.circle_cancel);
                holder.categoryText.setText(category);
                holder.categoryText.setHint("");
                holder.cancelledText.setVisibility(View.VISIBLE);
                break;
            case 1: // driving home
                holder.tripNumberText.setText("");
                holder.tripNumberText.setBackgroundResource(R.drawable.circle_to_home);
                holder.categoryText.setText("");
                holder.categoryText.setHint(R.string.list_item_to_home);
                break;
            case 3: // pause
                holder.tripNumberText.setText("");
                holder.tripNumberText.setBackgroundResource(R.drawable.circle_pause);
                holder.categoryText.setText("");
                holder.categoryText.setHint(R.string.list_item_pause);
                break;
        }
        holder.initialTimeText.setText(timeString);
        // Hides the cancelled label that a recycled cancelled row may have made visible.
        if (tripMode != 2) holder.cancelledText.setVisibility(View.GONE);

        // A running trip shows only an in-progress hint instead of any value.
        if (inProgress) {
            holder.incomeText.setText("");
            holder.incomeText.setHint(R.string.list_item_in_progress);
        } else {
            holder.incomeText.setHint("");
            String distUnit = pActivity.distanceUnit;
            // Codes: 0 earnings, 1 distance, 2 duration, 3 rider name, 4 earnings per distance, 5
            // earnings per hour, 6 earnings per trip, 7 cash.
            switch (pActivity.valueToView) {
                case 0: // earnings
                    if (pActivity.splitValue) {
                        // Gives the on-hold distance its share of the fuel amount: fuel 3 with
                        // on-hold distance 1 and on-trip distance 2 gives 1, shown as "-1" on the
                        // left and income plus 1 on the right.
                        float tripOnHoldFuel = NumberUtils.roundToDecimals((pActivity.showFuel ? tripToFuel : 0f) *
                                cursor.getFloat(tripOnHoldDistIndex) /
                                (cursor.getFloat(tripOnHoldDistIndex) + cursor.getFloat(tripOnTripDistIndex)),
                                pActivity.currencyFractionDigits);
                        String incomeString = pActivity.formatValue(-tripOnHoldFuel) + " | " +
                                pActivity.formatValue(income + tripOnHoldFuel);
                        SpannableString spannable = new SpannableString(incomeString);
                        // Colours the text before the bar, including its trailing space, as on
                        // hold, the bar as average and the rest as earnings; this holds as long as
                        // formatted values contain no "|".
                        int splitIndex = incomeString.indexOf("|");
                        ForegroundColorSpan fcs = new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(context, R.color.onHoldColor));
                        spannable.setSpan(fcs, 0, splitIndex, 0);
                        fcs = new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(context, R.color.averageColor));
                        spannable.setSpan(fcs, splitIndex, 1 + splitIndex, 0);
                        fcs = new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(context, R.color.earningColor));
                        spannable.setSpan(fcs, 1 + splitIndex, incomeString.length(), 0);
                        holder.incomeText.setText(spannable, TextView.BufferType.SPANNABLE);
                    } else {
                        String incomeString = pActivity.formatValue(income);
                        // The non-split text takes a single colour for the whole view.
                        holder.incomeText.setTextColor(
                                androidx.core.content.ContextCompat.getColor(context, R.color.earningColor));
                        holder.incomeText.setText(incomeString);
                    }
                    break;
                case 1: // distance
                    // Distances are stored as integer hundredths, so 1250 becomes 12.5.
                    tripOnTripDistance = (float)cursor.getInt(tripOnTripDistIndex) * 0.01F;
                    float tripOnHoldDistance = (float)cursor.getInt(tripOnHoldDistIndex) * 0.01F;
                    String distance;
                    if (pActivity.splitValue) {
                        distance = formatWithUnit(tripOnHoldDistance, distUnit) + " | " +
                                formatWithUnit(tripOnTripDistance, distUnit);
                        SpannableString spannable = new SpannableString(distance);
                        int splitIndex = distance.indexOf("|");
                        ForegroundColorSpan fcs = new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(context, R.color.onHoldColor));
                        spannable.setSpan(fcs, 0, splitIndex, 0);
                        fcs = new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(context, R.color.averageColor));
                        spannable.setSpan(fcs, splitIndex, 1 + splitIndex, 0);
                        fcs = new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(context, R.color.distanceColor));
                        spannable.setSpan(fcs, 1 + splitIndex, distance.length(), 0);
                        holder.incomeText.setText(spannable, TextView.BufferType.SPANNABLE);
                    } else {
                        distance = formatWithUnit(tripOnHoldDistance + tripOnTripDistance, distUnit);
                        holder.incomeText.setTextColor(
                                androidx.core.content.ContextCompat.getColor(context, R.color.distanceColor));
                        holder.incomeText.setText(distance);
                    }
                    break;
                case 2: // duration
                    // Pause rows leave the on-trip time at 0 and show only their on-hold time.
                    if (tripMode != 3)
                        tripOnTripTime = cursor.getLong(tripOnTripTimeIndex);
                    long tripOnHoldTime = cursor.getLong(tripOnHoldTimeIndex);
                    String duration;
                    if (pActivity.splitValue) {
                        // formatElapsedTime takes seconds, so 125 becomes "02:05".
                        duration = DateUtils.formatElapsedTime(tripOnHoldTime) + " | " +
                                DateUtils.formatElapsedTime(tripOnTripTime);
                        SpannableString spannable = new SpannableString(duration);
                        int splitIndex = duration.indexOf("|");
                        ForegroundColorSpan fcs = new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(context, R.color.onHoldColor));
                        spannable.setSpan(fcs, 0, splitIndex, 0);
                        fcs = new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(context, R.color.averageColor));
                        spannable.setSpan(fcs, splitIndex, 1 + splitIndex, 0);
                        fcs = new ForegroundColorSpan(
                                androidx.core.content.ContextCompat.getColor(context, R.color.durationColor));
                        spannable.setSpan(fcs, 1 + splitIndex, duration.length(), 0);
                        holder.incomeText.setText(spannable, TextView.BufferType.SPANNABLE);
                    } else {
                        duration = DateUtils.formatElapsedTime(tripOnHoldTime + tripOnTripTime);
                        holder.incomeText.setTextColor(
                                androidx.core.content.ContextCompat.getColor(context, R.color.durationColor));
                        holder.incomeText.setText(duration);
                    }
                    break;
                case 4: // earnings per distance
                    // Driving home and pause rows earn nothing, so they show no rate.
                    if ((tripMode == 1) || (tripMode == 3)) {
                        holder.incomeText.setText("");
                    } else {
                        // The rate uses the full distance, on hold plus on trip. No distance gives 0.
                        tripOnTripDistance = 0.01F * (
                                cursor.getInt(tripOnHoldDistIndex) +
                                        cursor.getInt(tripOnTripDistIndex)
                        );
                        float avgPerDist = tripOnTripDistance == 0 ? 0 : income / tripOnTripDistance;
                        String avgPerDistStr = pActivity.formatValue(avgPerDist);
                        holder.incomeText.setText(context.getString(
                                R.string.list_item_earning_per_dist, avgPerDistStr,distUnit)
                        );
                        // Index 0 of the activity's averages, maxima and minima belongs to the
                        // per-distance rate.
                        colorizeValue(holder.incomeText, avgPerDist,
                                pActivity.averages[0], pActivity.maxValues[0], pActivity.minValues[0]);
                    }
                    break;
                case 5: // earnings per hour
                    if ((tripMode == 1) || (tripMode == 3)) {
                        holder.incomeText.setText("");
                    } else {
                        // This converts seconds to hours, since 2.5E-3 / 9 equals 1/3600. For
                        // example, 1800 s gives 0.5 h, and income 10 then gives 20 per hour. No
                        // time gives 0.
                        float tripTotalTime = 2.5E-3F *
                                (cursor.getLong(tripOnHoldTimeIndex) +
                                        cursor.getLong(tripOnTripTimeIndex)) / 9F;
                        float avgPerHour = tripTotalTime == 0 ? 0 : income / tripTotalTime;
                        String avgPerHourStr = pActivity.formatValue(avgPerHour);
                        holder.incomeText.setText(context.getString(
                                R.string.list_item_earning_per_hour, avgPerHourStr)
                        );
                        // Index 1 of the activity's statistics belongs to the hourly rate.
                        colorizeValue(holder.incomeText, avgPerHour,
                                pActivity.averages[1], pActivity.maxValues[1], pActivity.minValues[1]);
                    }
                    break;
                case 6: // earnings per trip
                    if ((tripMode == 1) || (tripMode == 3)) {
                        holder.incomeText.setText("");
                    } else {
                        String avgPerTripStr = pActivity.formatValue(income);
                        holder.incomeText.setText(
                                context.getString(R.string.list_item_earning_per_trip, avgPerTripStr)
                        );
                        // Index 2 of the activity's statistics belongs to income per trip.
                        colorizeValue(holder.incomeText, income,
                                pActivity.averages[2], pActivity.maxValues[2], pActivity.minValues[2]);
                    }
                    break;
                case 7: // cash
                    float cash = cursor.getFloat(tripCashIndex);
                    // Only a positive cash amount is shown; zero or negative leaves the value
                    // blank.
                    if (cash > 0F) {
                        holder.incomeText.setText(pActivity.currencyFormat.format(cash));
                        holder.incomeText.setTextColor(
                                androidx.core.content.ContextCompat.getColor(context, R.color.averageColor));
                    } else {
                        holder.incomeText.setText("");
                    }
                    break;
                case 3: // rider name
                    // The rider name is shown as stored, with no fallback when it is empty.
                    String rider = cursor.getString(tripRiderNameIndex);
                    holder.incomeText.setText(rider);
                    holder.incomeText.setTextColor(
                            androidx.core.content.ContextCompat.getColor(context, R.color.tripsColor));
            }
        }

        // With surge in tenths, 1.0x stays hidden and 1.1x or more is shown in a badge.
        if (surge > 1.05F) {
            holder.multiplierText.setText(surgeString);
            holder.multiplierText.setBackgroundResource(R.drawable.circle_surge);
        } else {
            holder.multiplierText.setText("");
            // Resource id 0 removes the badge background left by a recycled surge row.
            holder.multiplierText.setBackgroundResource(0);
        }
    }
}
