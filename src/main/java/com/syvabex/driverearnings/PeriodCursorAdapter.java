/*
 * Turns the rows of a period cursor into list items. newView inflates a row layout and keeps its
 * four TextViews in a holder stored as the view's tag, and bindView fills that holder from the
 * cursor's current row. The time pattern is read from the default shared preferences once, in the
 * constructor, so a changed setting shows only in a newly built adapter. bindView also looks at
 * the previous row to hide a repeated date. It asks the hosting MainActivity which of seven
 * measures to show, how to format money and distance, and which totals, maxima and minima color
 * the three rate measures.
 */
package com.syvabex.driverearnings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.cursoradapter.widget.CursorAdapter;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 行程的 cursor 配接器，主要用來將資料庫取出的資料顯示給 ListView
 */
public class PeriodCursorAdapter extends CursorAdapter {

    /**
     * Used as a SimpleDateFormat pattern on every bind, so a malformed pattern in preferences
     * makes bindView throw IllegalArgumentException rather than fail here.
     */
    private String timeFormat; //時間顯示格式，由設定取得

    PeriodCursorAdapter(Context context, Cursor cursor) {
        // Flags 0 sets neither auto-requery nor a content observer, so the list changes only when
        // the caller swaps or changes the cursor.
        super(context, cursor, 0);
        loadTimeFormat(context);
    }

    //取得時間格式設定
    private void loadTimeFormat(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        timeFormat = prefs.getString(
                context.getString(R.string.settings_time_format_key),
                context.getString(R.string.settings_time_format_default));
    }

    //計算比目標值高時的顏色
    private int computeGreenLevel (float value, float target, float bestValue) {
        // Maps a value between target and best to a green level from 0 to 200, and returns full
        // green when target and best are equal, to avoid dividing by zero. Example: target 10,
        // best 14 and value 12 give 2 * 200 / 4 = 100.
        if (target == bestValue) return 200;
        return (int)((value - target) * 200.0f / (bestValue - target));
    }

    //計算比目標值低時的顏色
    private int computeRedLevel (float value, float target, float worstValue) {
        // Mirror of the green mapping, giving a red level from 0 to 200. Equal target and worst
        // returns 0 rather than dividing by zero. Example: target 10, worst 4 and value 7 give
        // 100. A value below the worst, such as the 0 of a period without trips, stays at 200.
        if (target == worstValue) return 0;
        return Math.min(200, (int)((target - value) * 200.0f / (target - worstValue)));
    }

    //根據比較高低設定價值顯示的顏色顯示
    private void applyValueColor(TextView valueTextView, float value,
                                 float target, float bestValue, float worstValue) {
        // A value exactly at the target takes the green branch with level 0, which is black text.
        // Anything below it is drawn in red.
        if (value >= target) {
            valueTextView.setTextColor(Color.rgb(0, computeGreenLevel(value, target, bestValue), 0));
        } else {
            valueTextView.setTextColor(Color.rgb(computeRedLevel(value, target, worstValue), 0, 0));
        }
    }

    /**
     * Fills an existing row. The view's tag must be the holder set up in newView, and the cursor must
     * already sit on the row being shown.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The context must be MainActivity, or this cast throws ClassCastException. The tag cast
        // relies on every row view coming from newView.
        final MainActivity mainActivity = (MainActivity)context;
        final PeriodViewHolder holder = (PeriodViewHolder)view.getTag();

        //取得欄位編號
        int colIndexInProgress = cursor.getColumnIndexOrThrow("period_in_progress");
        // Indices are looked up on each bind. getColumnIndexOrThrow throws
        // IllegalArgumentException if the query leaves out any of these columns.
        int colIndexInitTime = cursor.getColumnIndexOrThrow("period_initial_time");
        int colIndexFinalTime = cursor.getColumnIndexOrThrow("period_final_time");
        int colIndexDuration = cursor.getColumnIndexOrThrow("period_duration");
        int colIndexDistance = cursor.getColumnIndexOrThrow("period_distance");
        int colIndexEarning = cursor.getColumnIndexOrThrow("period_earnings");
        int colIndexFuel = cursor.getColumnIndexOrThrow("period_to_fuel");
        int colIndexTrips = cursor.getColumnIndexOrThrow("period_number_of_trips");

        //取得欄位資料
        int inProgress = cursor.getInt(colIndexInProgress);
        long initTime = cursor.getLong(colIndexInitTime);
        long finalTime = cursor.getLong(colIndexFinalTime);

        //設置時間格式化
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
        // Both formatters use the default locale, so weekday names, month names and any
        // locale-dependent time text follow the device language.
        SimpleDateFormat shortTimeFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());

        //格式化時間資料
        String date = dateFormat.format(initTime);
        // The long is boxed and passed to DateFormat.format(Object), which reads a Number as epoch
        // milliseconds in the default time zone.
        String initTimeStr = shortTimeFormat.format(initTime);
        String finalTimeStr = shortTimeFormat.format(finalTime);

        //判斷是否有顯示日期(同一天不用重複顯示)
        boolean showDate = true;
        // On the first row, moveToPrevious fails and the date stays shown. Days are compared as
        // formatted strings, so two periods starting on the same local calendar day share one date
        // header.
        if (cursor.moveToPrevious()) {
            if (date.equals(dateFormat.format(cursor.getLong(colIndexInitTime)))) {
                showDate = false;
            }
        }
        // Whether or not moveToPrevious succeeded, the cursor now sits one step before the bound
        // row, so this step brings it back. The column reads in the switch below depend on that.
        cursor.moveToNext();

        //顯示起始日期，不顯示就直接隱藏
        if (showDate) {
            holder.dateView.setText(date);
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so each branch must set visibility explicitly. Otherwise a hidden
            // date would stay hidden on a reused row.
            holder.dateView.setVisibility(View.GONE);
        }

        //顯示起始時間
        holder.initialTimeView.setText(initTimeStr);

        //顯示結束時間
        holder.finalTimeView.setText(finalTimeStr);

        //隱藏尚未有結束時間的
        if (finalTime == 0) {
            // A final time of 0 marks a period with no end yet. INVISIBLE keeps the view's space
            // so the row layout does not shift, even though the text was set from epoch 0.
            holder.finalTimeView.setVisibility(View.INVISIBLE);
        } else {
            holder.finalTimeView.setVisibility(View.VISIBLE);
        }

        //若這個行程結束
        if (inProgress == 0) {

            //顯示數據
            holder.valueView.setHint("");
            // The hint is cleared first because a recycled row may still carry the in-progress
            // hint. A mode outside 0 to 6 matches no case and leaves the text and color from the
            // row's previous use.
            switch (mainActivity.getValueToView()) {

                //顯示盈利數據
                case 0 :
                    float earning = cursor.getFloat(colIndexEarning);

                    //是否將耗油成本計入
                    if (!mainActivity.isShowFuel()) {
                        // When isShowFuel is false, the fuel column is added to the earnings
                        // before display. Example: earnings 40 and fuel 5 show as 45.
                        earning += cursor.getFloat(colIndexFuel);
                    }

                    //顯示在列表中
                    NumberFormat intCurrencyFormat = mainActivity.getCurrencyFormat();
                    holder.valueView.setText(intCurrencyFormat.format(earning));
                    holder.valueView.setTextColor(ContextCompat
                            .getColor(context, R.color.earningColor));
                    break;

                //顯示距離數據
                case 1 :
                    NumberFormat distanceFormat = NumberFormat.getInstance();
                    distanceFormat.setMaximumFractionDigits(2);
                    // Distance is stored as an integer in hundredths of the display unit. Example:
                    // 1234 becomes 12.34, and the two-digit format hides float rounding such as
                    // 12.340001.
                    float distance = cursor.getInt(colIndexDistance) * 0.01f;
                    String distanceUnit = mainActivity.getDistanceUnit();

                    holder.valueView.setText(
                            String.format(Locale.getDefault(), "%s %s",
                            distanceFormat.format(distance), distanceUnit)
                    );
                    holder.valueView.setTextColor(ContextCompat
                            .getColor(context, R.color.distanceColor));
                    break;

                //顯示時間數據
                case 2 :
                    long duration = cursor.getLong(colIndexDuration);

                    // formatElapsedTime takes seconds. Example: 5400 is shown as 1:30:00.
                    holder.valueView.setText(DateUtils.formatElapsedTime(duration));
                    holder.valueView.setTextColor(ContextCompat
                            .getColor(context, R.color.durationColor));
                    break;

                //顯示服務數量數據
                case 3 :
                    int trips = cursor.getInt(colIndexTrips);
                    String tripsUnit;
                    // Only exactly one trip uses the singular unit. Zero trips take the plural
                    // form.
                    if (trips == 1) {
                        tripsUnit = mainActivity.getString(R.string.unit_trips_singular);
                    } else {
                        tripsUnit = mainActivity.getString(R.string.unit_trips);
                    }

                    holder.valueView.setText(
                            String.format(Locale.getDefault(), "%d %s", trips, tripsUnit)
                    );
                    holder.valueView.setTextColor(ContextCompat
                            .getColor(context, R.color.tripsColor));
                    break;

                //每公里收益
                case 4 :
                    float earningPerDist = cursor.getFloat(colIndexEarning);

                    //是否列入耗油成本
                    if (!mainActivity.isShowFuel()) {
                        earningPerDist += cursor.getFloat(colIndexFuel);
                    }

                    // Divides by the distance in display units. Example: 50 earned over a stored
                    // 2500 gives 50 / 25.00 = 2.00 per unit. No distance gives 0.
                    earningPerDist = cursor.getInt(colIndexDistance) == 0 ? 0 : earningPerDist / (cursor.getInt(colIndexDistance) * 0.01f);
                    String earningPerDistStr =
                            mainActivity.getCurrencyFormat().format(earningPerDist);

                    holder.valueView.setText(
                            context.getString(R.string.list_item_earning_per_dist,
                                    earningPerDistStr, mainActivity.getDistanceUnit())
                    );
                    // Index 0 of the totals, maxima and minima arrays belongs to the per-distance
                    // rate, 1 to the per-hour rate and 2 to the per-trip rate. The total serves as
                    // the target that separates green from red.
                    applyValueColor(holder.valueView, earningPerDist, mainActivity.getTotals()[0],
                            mainActivity.getMaxValues()[0], mainActivity.getMinValues()[0]);
                    break;

                //每小時收益(時長以秒計)
                case 5 :
                    float earningPerHour = cursor.getFloat(colIndexEarning);
                    if (!mainActivity.isShowFuel()) {
                        earningPerHour += cursor.getFloat(colIndexFuel);
                    }
                    // 0.0025 / 9 equals 1 / 3600, which turns seconds into hours. Example: 30
                    // earned over 5400 seconds is 30 / 1.5 = 20 per hour. No duration gives 0.
                    earningPerHour = cursor.getInt(colIndexDuration) == 0 ? 0 : earningPerHour / (cursor.getInt(colIndexDuration) * 0.0025f / 9.0f);
                    String earningPerHourStr =
                            mainActivity.getCurrencyFormat().format(earningPerHour);
                    holder.valueView.setText(
                            context.getString(R.string.list_item_earning_per_hour,
                                    earningPerHourStr)
                    );
                    applyValueColor(holder.valueView, earningPerHour, mainActivity.getTotals()[1],
                            mainActivity.getMaxValues()[1], mainActivity.getMinValues()[1]);
                    break;

                //平均每個服務的收益
                case 6 :
                    float earningPerTrip = cursor.getFloat(colIndexEarning);
                    if (!mainActivity.isShowFuel()) {
                        earningPerTrip += cursor.getFloat(colIndexFuel);
                    }
                    // The float left operand makes this a float division, so 45 over 2 trips gives
                    // 22.5, not 22. No trips gives 0.
                    earningPerTrip = cursor.getInt(colIndexTrips) == 0 ? 0 : earningPerTrip / cursor.getInt(colIndexTrips);
                    String earningPerTripStr =
                            mainActivity.getCurrencyFormat().format(earningPerTrip);
                    holder.valueView.setText(
                            context.getString(R.string.list_item_earning_per_trip,
                                    earningPerTripStr)
                    );
                    applyValueColor(holder.valueView, earningPerTrip, mainActivity.getTotals()[2],
                            mainActivity.getMaxValues()[2], mainActivity.getMinValues()[2]);
                    break;
            }

        //行程進行中，留空且顯示"行程進行中"
        } else {
            // Clearing the text lets the in-progress hint show through. The text color from the
            // view's earlier use is left as it was.
            holder.valueView.setText("");
            holder.valueView.setHint(
                    R.string.list_item_in_progress
            );
        }
    }

    /**
     * Inflating against the parent with attachToRoot false gives the row the parent's layout
     * params while leaving attachment to the ListView. The holder tag spares bindView a
     * findViewById call on every bind.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        //載入設計檔案
        View listItemView = LayoutInflater.from(context).inflate(
                R.layout.period_list_item, parent, false);

        //取得各個 TextView
        PeriodViewHolder holder = new PeriodViewHolder();
        holder.initialTimeView = (TextView)listItemView.findViewById(R.id.period_initial_time_textview);
        holder.finalTimeView = (TextView)listItemView.findViewById(R.id.period_final_time_textview);
        holder.dateView = (TextView)listItemView.findViewById(R.id.period_date_textview);
        holder.valueView = (TextView)listItemView.findViewById(R.id.period_value_textview);

        //註冊標記
        listItemView.setTag(holder);
        return listItemView;
    }

    //列表項目中各個 TextView 的暫存
    private static class PeriodViewHolder {
        /**
         * Set once in newView and reused for the life of the row view. bindView changes only their
         * text, hint, color and visibility.
         */
        TextView initialTimeView;
        TextView finalTimeView;
        TextView dateView;
        TextView valueView;
    }
}
