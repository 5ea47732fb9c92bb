/*
 * Stand-in for com.widget.time.WheelMain of the outside wheel time-picker code, which no package
 * registry serves. Written from the app's calls only.
 *
 * Puts a row of number wheels (year, month, day and, with hasTime, hour and minute) into the view
 * the caller passes (the app's view_base_timepicker layout, built here in code, no ids needed).
 * getTime() returns the choice unpadded as "yyyy-M-d H:m" (month 1-based), or "yyyy-M-d" without
 * time, the form the caller parses.
 */
package com.widget.time;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

public class WheelMain {

	private static final int START_YEAR = 1900;
	private static final int END_YEAR = 2100;

	/** Screen height in pixels; the caller sets it. */
	public int screenheight;

	private final View view;
	private final boolean hasTime;
	private NumberPicker yearPicker;
	private NumberPicker monthPicker;
	private NumberPicker dayPicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;

	public WheelMain(View view, boolean hasTime) {
		this.view = view;
		this.hasTime = hasTime;
	}

	/** Builds the wheels showing the given date; month is 0-based as in Calendar. */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute) {
		Context context = view.getContext();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		yearPicker = addPicker(row, START_YEAR, END_YEAR, year);
		monthPicker = addPicker(row, 1, 12, month + 1);
		dayPicker = addPicker(row, 1, daysInMonth(year, month + 1), day);
		hourPicker = addPicker(row, 0, 23, hour);
		minutePicker = addPicker(row, 0, 59, minute);
		if (!hasTime) {
			hourPicker.setVisibility(View.GONE);
			minutePicker.setVisibility(View.GONE);
		}
		NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				dayPicker.setMaxValue(daysInMonth(yearPicker.getValue(), monthPicker.getValue()));
			}
		};
		yearPicker.setOnValueChangedListener(monthChange);
		monthPicker.setOnValueChangedListener(monthChange);
		((ViewGroup) view).addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private NumberPicker addPicker(LinearLayout row, int min, int max, int value) {
		NumberPicker picker = new NumberPicker(row.getContext());
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(Math.max(min, Math.min(max, value)));
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		row.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		return picker;
	}

	private static int daysInMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public String getTime() {
		StringBuilder time = new StringBuilder();
		time.append(yearPicker.getValue()).append('-').append(monthPicker.getValue()).append('-')
				.append(dayPicker.getValue());
		if (hasTime) {
			time.append(' ').append(hourPicker.getValue()).append(':').append(minutePicker.getValue());
		}
		return time.toString();
	}
}
