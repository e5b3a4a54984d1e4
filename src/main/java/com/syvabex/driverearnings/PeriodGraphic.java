/*
 * Draws a horizontally scaled timeline of ride snapshots with value bars, pause bands, trip
 * dividers and hour ticks. setData takes a non-empty list and stores the time span, the first
 * whole hour and a value range widened to include zero, then asks for a new layout. onMeasure
 * sizes the view from the parent's width so that 240 minutes fill the visible width, and widens it
 * for longer spans. onSizeChanged derives vertical sizes from the measured height, and onDraw uses
 * all of these fields. The 12- or 24-hour label format is read from default shared preferences
 * once, at construction.
 */
package com.syvabex.driverearnings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Timeline chart of ride snapshots: x is minutes since the first snapshot, and bar height is
 * the value on a scale whose range always includes zero.
 */
public class PeriodGraphic extends View {
    /**
     * Epoch milliseconds: the first snapshot's start, and the last snapshot's start plus its
     * duration in seconds times 1000.
     */
    private long startTime;
    private long endTime;
    /**
     * Minute of the hour at startTime, and the hour of the first whole-hour tick already reduced
     * modulo clockHours.
     */
    private int startMinute;
    private int startHourOffset;
    private List<RideSnapshot> periods;

    /**
     * Range of snapshot values; setData starts both at zero, so minValue <= 0 <= maxValue.
     */
    private float minValue;
    private float maxValue;

    /**
     * Pixels per minute of time, set in onMeasure; horizontalPadding is also used as the top and
     * bottom margin.
     */
    private float pixelsPerUnit;
    private float graphWidth;
    private float tickHeight;
    private float innerHeight;
    private float horizontalPadding;
    private float labelSize;

    private Paint axisPaint, labelPaint, barPaint, dashPaint;
    private Path linePath;

    private int clockHours;
    private Context context;

    public PeriodGraphic(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    private void initPaints() {
        axisPaint = new Paint();
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(Color.BLACK);
        axisPaint.setTextAlign(Paint.Align.CENTER);

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(ContextCompat.getColor(context, R.color.secondaryTextColor));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setStrokeWidth(2);

        linePath = new Path();

        dashPaint = new Paint();
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setAntiAlias(true);
        dashPaint.setColor(ContextCompat.getColor(context, R.color.secondaryTextColor));
        dashPaint.setAlpha(128);
        DashPathEffect effects = new DashPathEffect(new float[]{10, 5}, 0);
        dashPaint.setPathEffect(effects);

        // Removes itself after the first global layout and requests layout again, so onMeasure,
        // which reads the parent's width, runs once more after the parent has been laid out.
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    requestLayout();
                    invalidate();
                }
            });
        }

        clockHours = getClockHours();
    }

    /**
     * Gives 24 only when the stored string equals the 24-hour value, and 12 for any other value; a
     * null string falls back to the default.
     */
    private int getClockHours() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String hourFormat = prefs.getString(context.getString(R.string.settings_time_format_key), context.getString(R.string.settings_time_format_default));
        if (hourFormat == null) hourFormat = context.getString(R.string.settings_time_format_default);
        return hourFormat.equals(context.getString(R.string.settings_time_format_24_value)) ? 24 : 12;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (periods == null) {
            return;
        }

        int previousTripNumber = 0;
        // x of the latest divider; it stays -1 until the first divider is drawn.
        float lastDrawedX = -1;
        float y0 = horizontalPadding + innerHeight;

        // minValue is at most 0 and maxValue at least 0, so xLine is where a value of zero
        // falls. Positive bars rise above it and negative ones hang below. When every value is
        // zero, the bars are flat and xLine is the bottom.
        float scaleFactor = maxValue == minValue ? 0 : innerHeight / (maxValue - minValue);
        // Example: minValue -50, maxValue 150 and innerHeight 400 give a scale of 2 px per unit,
        // with xLine 300 px below the top margin, so a bar of 150 reaches the top margin.
        float xLine = maxValue == minValue ? y0 : horizontalPadding + maxValue * scaleFactor;

        linePath.rewind();
        for (int k = 0; k < periods.size(); k = k + 1) {
            RideSnapshot snap = periods.get(k);

            // milliseconds since start converted to minutes
            float x0 = horizontalPadding + (float) (snap.getStartTime() - startTime) * 5e-05f / 3 * pixelsPerUnit;
            // Width comes from the duration in minutes, the same unit that x0 uses.
            float width = snap.getDurationMinutes() * pixelsPerUnit;
            float oy0, oy1;

            // Pause snapshots fill the full view height as a translucent band instead of a
            // value bar.
            if (snap.isPause()) {
                barPaint.setColor(ContextCompat.getColor(getContext(), R.color.pauseColor));
                oy0 = 0;
                oy1 = 2 * horizontalPadding + innerHeight;
                barPaint.setAlpha(180);

            } else {
                float height = snap.getValue() * scaleFactor;

                barPaint.setColor(snap.getColor());

                // min/max keeps top above bottom for negative values.
                oy0 = Math.min(xLine, xLine - height);
                oy1 = Math.max(xLine, xLine - height);

                barPaint.setStyle(Paint.Style.STROKE);
                barPaint.setAlpha(255);
                canvas.drawRect(x0, oy0, x0 + width, oy1, barPaint);

                barPaint.setAlpha(178);
            }

            barPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x0, oy0, x0 + width, oy1, barPaint);

            if (snap.isDivider()) {
                // previousTripNumber still holds the previous snapshot's number here. A positive
                // number is labelled midway between the previous divider and this one.
                if (previousTripNumber > 0) {
                    canvas.drawText(String.format(Locale.getDefault(), "%d", previousTripNumber), (lastDrawedX + x0) * 0.5f, horizontalPadding * 0.8f, labelPaint);
                }
                linePath.moveTo(x0, y0);
                // The dashed line runs from the bottom of the plot up to one label height above
                // the trip-number baseline.
                linePath.lineTo(x0, horizontalPadding * 0.8f - labelSize);
                lastDrawedX = x0;
            }

            // Updated after the label check so the next divider snapshot labels the segment before
            // it.
            previousTripNumber = snap.getTripNumber();
        }

        canvas.drawPath(linePath, dashPaint);

        axisPaint.setStrokeWidth(2);
        canvas.drawLine(horizontalPadding, xLine, horizontalPadding + graphWidth, xLine, axisPaint);


        // The first full tick sits at the next whole hour: a start at minute 20 puts it 40 minutes
        // in, or 150 px at 3.75 px per minute.
        float x = startMinute == 0 ?
                horizontalPadding :
                horizontalPadding + pixelsPerUnit * (60 - startMinute);

        float xDivisor = pixelsPerUnit * 60;
        // Half-hour ticks start 30 minutes before the first hour tick.
        float xBorder = x - xDivisor * 0.5f;

        int currentHour = startHourOffset;
        while (x < horizontalPadding + graphWidth) {
            canvas.drawLine(x, xLine, x, xLine - tickHeight, axisPaint);

            // The stroke width is set to 0 for the label text and back to 2 before the next tick
            // line.
            axisPaint.setStrokeWidth(0);

            // In 12-hour mode, hour 0 is shown as 12, and hour 13 becomes 1.
            int hourToDraw = currentHour % clockHours;
            if (clockHours == 12 && hourToDraw == 0)
                hourToDraw = 12;

            canvas.drawText(String.format(Locale.getDefault(), "%dh", hourToDraw), x, xLine + labelSize * 1.2f, axisPaint);

            axisPaint.setStrokeWidth(2);

            x += xDivisor;
            currentHour += 1;
        }

        // If the first half-hour position falls left of the plot, it moves forward one hour.
        if (xBorder < horizontalPadding) xBorder += xDivisor;

        while (xBorder < horizontalPadding + graphWidth) {
            canvas.drawLine(xBorder, xLine, xBorder, xLine - tickHeight * 0.5f, axisPaint);
            xBorder += xDivisor;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size is taken from the parent's width rather than from the measure specs.
        float viewWidth = ((View) getParent()).getWidth();
        horizontalPadding = 0.05f * viewWidth;
        // visible width spans 240 minutes
        pixelsPerUnit = (viewWidth - 2 * horizontalPadding) * 0.0125f / 3;
        // The time span is turned into minutes by dividing milliseconds by 60000. A 300-minute
        // span gives 1125 px, which makes the view wider than its parent.
        graphWidth = pixelsPerUnit * Math.max(240, (float) (endTime - startTime) * 5e-05f / 3);

        // The height is 40% of the parent's width.
        int lineHeight = (int) (0.4f * viewWidth);
        setMeasuredDimension((int) (graphWidth + 2 * horizontalPadding), lineHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        tickHeight = 0.04f * h;
        // The plot height is the view height minus the top and bottom margins.
        innerHeight = h - 2 * horizontalPadding;
        labelSize = 0.07f * h;

        axisPaint.setTextSize(labelSize);
        labelPaint.setTextSize(labelSize);
    }

    public void setData(List<RideSnapshot> list) {
        // An empty list is ignored, so the view keeps any earlier data.
        if (list.size() == 0) return;

        periods = list;

        startTime = periods.get(0).getStartTime();
        RideSnapshot lastPeriod = periods.get(periods.size() - 1);
        endTime = lastPeriod.getStartTime() + lastPeriod.getDuration() * 1000L;

        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(startTime);
        startMinute = calendar.get(Calendar.MINUTE);
        int startHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Examples: a start at 9:20 gives 10, and 9:00 gives 9; 23:30 in 12-hour mode gives 24 %
        // 12 = 0, which is drawn as 12.
        startHourOffset = (startMinute == 0 ? startHour : startHour + 1) % clockHours;

        minValue = 0;
        maxValue = 0;
        for (int k = 0; k < periods.size(); ++k) {
            float value = periods.get(k).getValue();
            minValue = Math.min(minValue, value);
            maxValue = Math.max(maxValue, value);
        }

        // A new layout is needed because graphWidth depends on the new time span.
        requestLayout();
        invalidate();
    }
}
