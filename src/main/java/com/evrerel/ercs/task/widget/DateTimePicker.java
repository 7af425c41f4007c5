/*
 * Compound view of five number pickers for year, month, day, hour and minute, inflated from a
 * layout, with the selected moment held in mCurrentDate. A spinner change is applied as a calendar
 * step on the copy mTempDate. The result is copied back into mCurrentDate with seconds zeroed,
 * every spinner is re-synced from it, and then the listener gets the new milliseconds.
 * setDate(long, String) loads a value without notifying and picks which spinners are shown. The
 * day and year ranges are recomputed on each re-sync, so they follow the selected month and year.
 */
package com.evrerel.ercs.task.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.evrerel.ercs.R;

import java.util.Calendar;

/**
 * This class is a convenience class for creating a complex "spinner" widget
 * for picking dates/times. A DateTimePicker is insert into
 * a parent layout. By default the current date and time is selected.
 * <p>
 * To be notified of the date that has been selected, register for call backs using a
 * {@link OnDateChangedListener} by calling {@link #setOnDateChangedListener(OnDateChangedListener)}.
 */
public class DateTimePicker extends LinearLayout {
    private QNumberPicker mDaySpinner;
    private QNumberPicker mMonthSpinner;
    private QNumberPicker mYearSpinner;
    private QNumberPicker mHourSpinner;
    private QNumberPicker mMinuteSpinner;
    private Calendar mCurrentDate;
    /**
     * Scratch calendar for one spinner step; it is reset from mCurrentDate at the start of every
     * change.
     */
    private Calendar mTempDate;
    /**
     * Year at inflation time; it only centres the first year range.
     */
    private int year = 0;

    /**
     * The callback used to indicate the user changed the date.
     */
    public interface OnDateChangedListener {

        /**
         * Called upon a date change.
         *
         * @param view   The view associated with this listener.
         * @param millis The new date.
         */
        void onDateChanged(DateTimePicker view, long millis);
    }

    /**
     * Creates a new date time picker.
     *
     * @param context The application's context.
     * @param attrs   The attributes defined in xml.
     */
    public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DateTimePicker(Context context) {
        super(context);
        initView(context);

    }

    /**
     * Must run first, because it inflates the layout and creates both calendars and all five
     * spinner references that the other methods use. Each spinner starts at now; the year range is
     * now ±20, and the day range matches the current month, e.g. 1–30 in a 30-day month.
     */
    private void initView(Context context) {
        inflate(context, R.layout.widget_select_datetime, this);
        mCurrentDate = Calendar.getInstance();
        mTempDate = Calendar.getInstance();
        year = mCurrentDate.get(Calendar.YEAR);
        mYearSpinner = (QNumberPicker) findViewById(R.id.np_dateyear);
        mYearSpinner.setMinValue(year - 20);
        mYearSpinner.setMaxValue(year + 20);
        mYearSpinner.setValue(mCurrentDate.get(Calendar.YEAR));
        // The year wheel does not wrap, but updateSpinners recentres the range after each change,
        // so the user can keep stepping beyond it.
        mYearSpinner.setWrapSelectorWheel(false);
        mYearSpinner.setOnValueChangedListener(onChangeListener);
        // Stops the spinner's child views from taking focus.
        mYearSpinner.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mMonthSpinner = (QNumberPicker) findViewById(R.id.np_datemm);
        mMonthSpinner.setMinValue(1);
        mMonthSpinner.setMaxValue(12);
        // Calendar.MONTH is 0-based while the spinner shows 1–12, hence the +1; updateSpinners
        // uses the same offset.
        mMonthSpinner.setValue(mCurrentDate.get(Calendar.MONTH) + 1);
        mMonthSpinner.setOnValueChangedListener(onChangeListener);
        mMonthSpinner.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mDaySpinner = (QNumberPicker) findViewById(R.id.np_datedd);
        mDaySpinner.setMinValue(1);
        mDaySpinner.setMaxValue(mCurrentDate
                .getActualMaximum(Calendar.DAY_OF_MONTH));
        mDaySpinner.setValue(mCurrentDate.get(Calendar.DAY_OF_MONTH));
        mDaySpinner.setOnValueChangedListener(onChangeListener);
        mDaySpinner.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mHourSpinner = (QNumberPicker) findViewById(R.id.np_hour);
        mHourSpinner.setMinValue(0);
        mHourSpinner.setMaxValue(23);
        mHourSpinner.setValue(mCurrentDate.get(Calendar.HOUR_OF_DAY));
        mHourSpinner.setOnValueChangedListener(onChangeListener);
        mHourSpinner.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);


        mMinuteSpinner = (QNumberPicker) findViewById(R.id.np_minute);
        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(59);
        mMinuteSpinner.setValue(mCurrentDate.get(Calendar.MINUTE));
        mMinuteSpinner.setOnValueChangedListener(onChangeListener);
        mMinuteSpinner.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);


    }

    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        mOnDateChangedListener = onDateChangedListener;
    }

    /**
     * A dateTime of 0 or less keeps the current selection. This path neither zeroes seconds nor
     * calls the listener. "date" shows year, month and day; "time" shows all five spinners;
     * "singletime" shows only hour and minute; any other type, null included, shows the date and
     * hour but hides minutes. Hidden spinners keep their values, so mCurrentDate still carries
     * those fields.
     */
    public void setDate(long dateTime, String type) {
        if (dateTime > 0) {
            mCurrentDate.setTimeInMillis(dateTime);
            updateSpinners();
        }
        if ("date".equals(type)) {
            mHourSpinner.setVisibility(GONE);
            mMinuteSpinner.setVisibility(GONE);
            mYearSpinner.setVisibility(VISIBLE);
            mMonthSpinner.setVisibility(VISIBLE);
            mDaySpinner.setVisibility(VISIBLE);
        } else if ("time".equals(type)) {
            mHourSpinner.setVisibility(VISIBLE);
            mMinuteSpinner.setVisibility(VISIBLE);
            mYearSpinner.setVisibility(VISIBLE);
            mMonthSpinner.setVisibility(VISIBLE);
            mDaySpinner.setVisibility(VISIBLE);
        } else if ("singletime".equals(type)) {
            mHourSpinner.setVisibility(VISIBLE);
            mMinuteSpinner.setVisibility(VISIBLE);
            mYearSpinner.setVisibility(GONE);
            mMonthSpinner.setVisibility(GONE);
            mDaySpinner.setVisibility(GONE);
        } else {
            mHourSpinner.setVisibility(VISIBLE);
            mMinuteSpinner.setVisibility(GONE);
            mYearSpinner.setVisibility(VISIBLE);
            mMonthSpinner.setVisibility(VISIBLE);
            mDaySpinner.setVisibility(VISIBLE);
        }
    }

    NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {
        public void onValueChange(NumberPicker picker, int oldVal,
                                  int newVal) {
            // Starts from the committed value so the step is applied exactly once.
            mTempDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
            if (picker == mYearSpinner) {
                // Adds the difference, e.g. from year Y to Y+2 adds 2; Calendar.add turns 29
                // February into 28 February in a non-leap year.
                mTempDate.add(Calendar.YEAR, newVal - mTempDate.get(Calendar.YEAR));
            } else if (picker == mDaySpinner) {
                int actualMaximum = mTempDate
                        .getActualMaximum(Calendar.DAY_OF_MONTH);
                // The day wheel wraps, so going from the month's last day to 1, or from 1 to the
                // last day, counts as a one-day step into the next or previous month. Any other
                // move adds the difference, e.g. 10 to 12 adds 2 days.
                if (oldVal == actualMaximum && newVal == 1)
                    mTempDate.add(Calendar.DAY_OF_MONTH, 1);
                else if (oldVal == 1 && newVal == actualMaximum)
                    mTempDate.add(Calendar.DAY_OF_MONTH, -1);
                else
                    mTempDate.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
            } else if (picker == mMonthSpinner) {
                // month spinner shows 1-12; wrapping moves into the adjacent year
                if (oldVal == 12 && newVal == 1)
                    mTempDate.add(Calendar.MONTH, 1);
                else if (oldVal == 1 && newVal == 12)
                    mTempDate.add(Calendar.MONTH, -1);
                else
                    mTempDate.add(Calendar.MONTH, newVal - oldVal);
            } else if (picker == mHourSpinner) {
                // Hour and minute are set, not added, so wrapping the hour from 23 to 0 stays on
                // the same day.
                mTempDate.set(Calendar.HOUR_OF_DAY, newVal);
            } else if (picker == mMinuteSpinner) {
                mTempDate.set(Calendar.MINUTE, newVal);
            } else {
                // Only the five spinners above register this listener.
                throw new IllegalArgumentException();
            }
            // Commits the step before re-syncing, because one step can change other fields (a day
            // wrap changes the month) and the day range. The listener is told last.
            setDate(mTempDate.get(Calendar.YEAR),
                    mTempDate.get(Calendar.MONTH),
                    mTempDate.get(Calendar.DAY_OF_MONTH),
                    mTempDate.get(Calendar.HOUR_OF_DAY),
                    mTempDate.get(Calendar.MINUTE));
            updateSpinners();
            notifyDateChanged();
        }
    };


    /**
     * Sets the current date.
     *
     * @param year        The current year.
     * @param month       The current month in the range (0-11).
     * @param dayOfMonth  The current day of the month in the range
     *                    (1-31).
     * @param hourOfDay   The current hour in the range (0-23).
     * @param minuteOfHour The current minute in the range (0-59).
     */
    private void setDate(int year, int month, int dayOfMonth,
            int hourOfDay, int minuteOfHour) {
        mCurrentDate.set(Calendar.YEAR, year);
        mCurrentDate.set(Calendar.MONTH, month);
        mCurrentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        mCurrentDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCurrentDate.set(Calendar.MINUTE, minuteOfHour);
        // Seconds and milliseconds are zeroed, so every notified value is a whole minute.
        mCurrentDate.set(Calendar.SECOND, 0);
        mCurrentDate.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Updates the spinners to reflect the current state.
     */
    private void updateSpinners() {
        // Ranges are set before any value below, because a picker fits a value into its current
        // range.
        mMonthSpinner.setMinValue(1);
        mMonthSpinner.setMaxValue(12);
        mMonthSpinner.setWrapSelectorWheel(true);

        //mDaySpinner
        mDaySpinner.setMinValue(1);
        // After a month step Calendar.add has already clamped the day, e.g. 31 becomes 30 in a
        // 30-day month, so the value fits the new maximum.
        mDaySpinner.setMaxValue(mCurrentDate
                .getActualMaximum(Calendar.DAY_OF_MONTH));
        mDaySpinner.setWrapSelectorWheel(true);


        //mHourSpinner
        mHourSpinner.setMinValue(0);
        mHourSpinner.setMaxValue(23);
        mHourSpinner.setWrapSelectorWheel(true);

        //mYearSpinner
        mYearSpinner.setMinValue(mCurrentDate.get(Calendar.YEAR) - 20);
        mYearSpinner.setMaxValue(mCurrentDate.get(Calendar.YEAR) + 20);
        mYearSpinner.setWrapSelectorWheel(false);

        //mMinuteSpinner
        mMinuteSpinner.setMinValue(0);
        mMinuteSpinner.setMaxValue(59);
        // Unlike the hour and day wheels, the minute wheel does not wrap.
        mMinuteSpinner.setWrapSelectorWheel(false);

        mMonthSpinner.setValue(mCurrentDate.get(Calendar.MONTH) + 1);
        // set the spinner values
        mDaySpinner.setValue(mCurrentDate.get(Calendar.DAY_OF_MONTH));
        mHourSpinner.setValue(mCurrentDate.get(Calendar.HOUR_OF_DAY));
        mYearSpinner.setValue(mCurrentDate.get(Calendar.YEAR));
        mMinuteSpinner.setValue(mCurrentDate.get(Calendar.MINUTE));
    }

    /**
     * Optional; when it is null, changes apply with no callback.
     */
    protected OnDateChangedListener mOnDateChangedListener;

    /**
     * Reports mCurrentDate as epoch milliseconds, only after a spinner change.
     */
    private void notifyDateChanged() {
        if (mOnDateChangedListener != null)
            mOnDateChangedListener.onDateChanged(this,
                    mCurrentDate.getTimeInMillis());
    }



}
