package com.evrerel.ercs.common.view.widget.MyCalendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A month of attendance: a row of weekday names and the days of the month, each with a dot in
 * the colour of that day's state. States follow the order of the team statistics: 0 normal,
 * 1 outside, 2 late, 3 left early, 4 absent, 5 leave, 6 business trip; other values draw no dot.
 */
public class ExtendedCalendarView extends View {

    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int[] STATE_COLORS = {0xFF4CAF50, 0xFF2196F3, 0xFFFF9800, 0xFFFFC107, 0xFFF44336, 0xFF9C27B0, 0xFF00BCD4};

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Calendar mMonth = Calendar.getInstance();
    private final List<Integer> mStates = new ArrayList<>();

    public ExtendedCalendarView(Context context) {
        super(context);
        init();
    }

    public ExtendedCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    /**
     * Shows the month of the given date; states.get(i) is the state of day i + 1 (may be null).
     */
    public void refreshView(Calendar month, ArrayList<Integer> states) {
        mMonth.setTimeInMillis(month.getTimeInMillis());
        mStates.clear();
        if (states != null) {
            mStates.addAll(states);
        }
        invalidate();
    }

    private float rowHeight() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize((int) (rowHeight() * 7), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        float cellHeight = getHeight() / 7f;
        float textOffset = -(mTextPaint.descent() + mTextPaint.ascent()) / 2;
        mTextPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK_DAYS[i], cellWidth * i + cellWidth / 2, cellHeight / 2 + textOffset, mTextPaint);
        }

        Calendar day = (Calendar) mMonth.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        int firstColumn = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar today = Calendar.getInstance();
        boolean thisMonth = today.get(Calendar.YEAR) == day.get(Calendar.YEAR) && today.get(Calendar.MONTH) == day.get(Calendar.MONTH);
        float dotRadius = cellHeight / 14;
        for (int d = 1; d <= days; d++) {
            int cell = firstColumn + d - 1;
            float x = cellWidth * (cell % 7) + cellWidth / 2;
            float top = cellHeight * (1 + cell / 7);
            boolean isToday = thisMonth && today.get(Calendar.DAY_OF_MONTH) == d;
            mTextPaint.setColor(isToday ? 0xFF3399FF : Color.BLACK);
            canvas.drawText(String.valueOf(d), x, top + cellHeight * 0.4f + textOffset, mTextPaint);
            Integer state = d - 1 < mStates.size() ? mStates.get(d - 1) : null;
            if (state != null && state >= 0 && state < STATE_COLORS.length) {
                mDotPaint.setColor(STATE_COLORS[state]);
                canvas.drawCircle(x, top + cellHeight * 0.78f, dotRadius, mDotPaint);
            }
        }
    }
}
